/*
 * Groups five sub-menus of extended settings: schedule, charge, Wi-Fi, accelerometer and events.
 * Each is built from the same Context and SharedPreferences. getSubClassParams turns each group
 * into a JSONObject in one of two modes. Template mode returns menu params and field descriptions.
 * The other mode returns current values filtered by RttConfig's export items. A group appears in
 * the result only when its field map is non-empty.
 */
package com.app.rtt.settings.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.app.realtimetracker.App_Application;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtendedModes{
    @Config(description = "Расписание запусков", fieldType = "menu", serializedName = "schedule")
    @ResName("pref_item_schedule")
    private Schedule schedule;
    @Config(description = "Действия на включение/выключение зарядки", fieldType = "menu", serializedName = "charge")
    @ResName("pref_item_power_mode")
    private Charge charge;
    @Config(description = "Действия на смену сети Wi-Fi", fieldType = "menu", serializedName = "wifi_settings")
    @ResName("pref_wifi_mode")
    @SerializedName("wifi_settings")
    private WiFi wiFi;
    @Config(description = "Действия на события акселерометра", fieldType = "menu", serializedName = "accelerometer")
    @ResName("pref_accelerometer_text")
    private Accelerometer accelerometer;
    @Config(description = "Отправка событий", fieldType = "menu", serializedName = "events")
    @ResName("pref_events_text")
    private SendEvents sendEvents;

    /**
     * All five groups are created immediately and share the caller's preferences, so the getters
     * never return null.
     */
    public ExtendedModes(Context context, SharedPreferences preferences) {
        schedule = new Schedule(context, preferences);
        charge = new Charge(context, preferences);
        wiFi = new WiFi(context, preferences);
        accelerometer = new Accelerometer(context, preferences);
        sendEvents = new SendEvents(context, preferences);
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public Charge getCharge() {
        return charge;
    }

    public WiFi getWiFi() {
        return wiFi;
    }

    public Accelerometer getAccelerometer() {
        return accelerometer;
    }

    public SendEvents getSendEvents() {
        return sendEvents;
    }

    /**
     * Output keys are schedule, charge, wifi_settings, accelerometer and events. In template mode,
     * getMenuParams gets the Java field name ("wiFi", "sendEvents"), while value mode passes the
     * serialized name ("wifi_settings", "events"). rttConfig is dereferenced only in value mode.
     */
    public HashMap<String,?> getSubClassParams(Context context, boolean isTemplateShow) throws JSONException {
        RttConfig rttConfig = App_Application.getInstance().getRttConfig();
        HashMap<String, Object> result = new HashMap<>();
        JSONObject scheduleValues = new JSONObject();
        HashMap<String, ?> schedule;
        if(isTemplateShow) {
            // "params" is put into the JSON before the fields, but the size check below only
            // counts the field map. A group with no described fields is dropped even though its
            // params were built.
            scheduleValues.put("params", RttConfig.getMenuParams(context, this, "schedule"));
            schedule = RttConfig.getFieldsDesc(context, this.schedule);
            for(Map.Entry<String, ?> entry: schedule.entrySet()){
                scheduleValues.put(entry.getKey(), entry.getValue());
            }
        }else {
            // getExportItems limits the values to the entries selected for export under the
            // "schedule" menu. If none are selected, the map is empty and the key is omitted.
            schedule = RttConfig.getFieldsValues(this.schedule, rttConfig.getExportItems(), "schedule");
            for(Map.Entry<String, ?> entry: schedule.entrySet()){
                scheduleValues.put(entry.getKey(), entry.getValue());
            }
        }
        if(schedule.size() != 0)
            result.put("schedule", scheduleValues);

        JSONObject chargeValues = new JSONObject();
        HashMap<String, ?> charge;
        if(isTemplateShow) {
            chargeValues.put("params", RttConfig.getMenuParams(context, this, "charge"));
            charge = RttConfig.getFieldsDesc(context, this.charge);
            for(Map.Entry<String, ?> entry: charge.entrySet()){
                chargeValues.put(entry.getKey(), entry.getValue());
            }
        }else {
            charge = RttConfig.getFieldsValues(this.charge, rttConfig.getExportItems(), "charge");
            for(Map.Entry<String, ?> entry: charge.entrySet()){
                chargeValues.put(entry.getKey(), entry.getValue());
            }
        }
        if(charge.size() != 0)
            result.put("charge", chargeValues);

        JSONObject wiFiValues = new JSONObject();
        HashMap<String, ?> wiFi;
        if(isTemplateShow) {
            wiFiValues.put("params", RttConfig.getMenuParams(context, this, "wiFi"));
            wiFi = RttConfig.getFieldsDesc(context, this.wiFi);
            for(Map.Entry<String, ?> entry: wiFi.entrySet()){
                wiFiValues.put(entry.getKey(), entry.getValue());
            }
        }else {
            // The lookup uses "wifi_settings" to match the output key and the Gson name, not the
            // field name "wiFi".
            wiFi = RttConfig.getFieldsValues(this.wiFi, rttConfig.getExportItems(), "wifi_settings");
            for(Map.Entry<String, ?> entry: wiFi.entrySet()){
                wiFiValues.put(entry.getKey(), entry.getValue());
            }
        }
        if(wiFi.size() != 0) {
            result.put("wifi_settings", wiFiValues);
        }
        JSONObject accelValues = new JSONObject();
        HashMap<String, ?> accelerometer;
        if(isTemplateShow) {
            accelValues.put("params", RttConfig.getMenuParams(context, this, "accelerometer"));
            accelerometer = RttConfig.getFieldsDesc(context, this.accelerometer);
            for(Map.Entry<String, ?> entry: accelerometer.entrySet()){
                accelValues.put(entry.getKey(), entry.getValue());
            }
        }else {
            accelerometer = RttConfig.getFieldsValues(this.accelerometer, rttConfig.getExportItems(), "accelerometer");
            for(Map.Entry<String, ?> entry: accelerometer.entrySet()){
                accelValues.put(entry.getKey(), entry.getValue());
            }
        }
        if(accelerometer.size() != 0) {
            result.put("accelerometer", accelValues);
        }
        JSONObject sendEventsValues = new JSONObject();
        HashMap<String, ?> sendEvents;
        if(isTemplateShow) {
            sendEventsValues.put("params", RttConfig.getMenuParams(context, this, "sendEvents"));
            sendEvents = RttConfig.getFieldsDesc(context, this.sendEvents);
            for(Map.Entry<String, ?> entry: sendEvents.entrySet()){
                sendEventsValues.put(entry.getKey(), entry.getValue());
            }
        }else {
            // As with Wi-Fi, the lookup name "events" differs from the field name sendEvents that
            // is passed to getMenuParams in template mode.
            sendEvents = RttConfig.getFieldsValues(this.sendEvents, rttConfig.getExportItems(), "events");
            for(Map.Entry<String, ?> entry: sendEvents.entrySet()){
                sendEventsValues.put(entry.getKey(), entry.getValue());
            }
        }
        if(sendEvents.size() != 0) {
            result.put("events", sendEventsValues);
        }
        return result;
    }

}
