/*
 * Picks the active adaptive mode from the modes stored in the database and decides which location
 * fixes are saved as track points. loadAdaptiveModes fills the mode list on a background thread
 * and makes the first row current. Each setLocation call measures the bearing change and distance
 * from the last kept fix. It then switches to the mode whose speed lies just below the five-minute
 * average speed and adds a speed sample. isAccepted compares the measured values with the current
 * mode's thresholds. Shake samples decide whether a fix's real speed is counted, and a mode change
 * is sent to the listener and as a broadcast limited to this app.
 */
package com.app.rtt.settings.adaptive;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import androidx.preference.PreferenceManager;

import com.app.realtimetracker.App_Application;
import com.google.gson.Gson;
import com.lib.logger.Logger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdaptiveHandler {
    private final String Tag = this.getClass().getName();
    /**
     * One speed sample in km/h, with the wall-clock time it was added; these samples feed the
     * rolling average.
     */
    private static class LocationSpeed {
        double speed;
        long timestamp;
        LocationSpeed(double speed, long timestamp) {
            this.speed = speed;
            this.timestamp = timestamp;
        }
    }
    /**
     * One shake force sample, with the wall-clock time it was recorded. Only the number of recent
     * samples is used.
     */
    private static class AccelerationData {
        double forse;
        long timestamp;
        AccelerationData(double forse, long timestamp){
            this.forse = forse;
            this.timestamp = timestamp;
        }
    }
    private final Context context;
    /**
     * Volatile because the loader thread sets it to the first mode while location calls read and
     * replace it.
     */
    private volatile AdaptiveMode currentMode;
    /**
     * A copy-on-write list, so the loader thread can append while other threads iterate it during
     * mode checks.
     */
    private final List<AdaptiveMode> list;
    private final SharedPreferences preferences;
    /**
     * oldLocation is the anchor for measuring bearing and distance. It stays fixed until
     * isAccepted clears it, and the next setLocation then sets it to the fix that was kept.
     */
    private Location location, oldLocation;
    private long modeTime=0;
    /**
     * Bearing change in degrees between location and oldLocation, folded into the range 0 to 180.
     */
    private int fAngle=0;
    private double acceleration=0;
    private Queue<LocationSpeed> speedList;
    private Queue<AccelerationData> accelerationList;
    /**
     * Running sum of speedList, updated on each add and eviction so that the average needs no
     * loop.
     */
    private double totalSpeed;
    /**
     * Speed samples older than five minutes leave the average; shake samples older than one minute
     * stop counting.
     */
    private static final long CHECK_TIME_IN_MILLIS = 5 * 60 * 1000;
    private static final long CHECK_SHAKE_TIME_IN_MILLIS = 1 * 60 * 1000;
    /**
     * Distance in metres from oldLocation, rounded up, and reset to 0 whenever a point is
     * accepted.
     */
    private int localDistance = 0;

    public AdaptiveHandler(Context context) {
        this.context = context;
        list = new CopyOnWriteArrayList<>();
        speedList = new LinkedList<>();
        totalSpeed=0;
        accelerationList = new LinkedList<>();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Lets the first check that has both fixes and a mode accept a point, whatever the
        // thresholds.
        firststart = true;
    }

    /**
     * @return true if pref_sbor_type is 0 and econom mode is off
     */
    public boolean isAdaptiveModeEnabled() {
        // An unset preference defaults to "1", so adaptive mode stays off until pref_sbor_type is
        // "0".
        return preferences.getString("pref_sbor_type", "1").equals("0") &&
                !preferences.getBoolean("econom_mode", false);
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location){
        // Only an empty anchor is replaced, so distance and angle keep measuring from the same fix
        // until a point is accepted. On the very first call both values are null, and the anchor
        // stays empty.
        if(oldLocation==null){
            oldLocation = this.location;
        }
        this.location = location;
        // No check runs until loading has filled the list and set a mode; fixes that arrive
        // earlier only update location.
        if (currentMode != null && list.size() != 0) {
            Logger.v(Tag, "Check current adaptive mode on conformity", true);
            checkAdaptiveMode();
        } else {
            Logger.v(Tag, "Check current adaptive mode on conformity was failure. Modes is null.", false);
        }
    }

    public void setAcceleration(double acceleration){
        this.acceleration = acceleration;
    }

    public AdaptiveMode getCurrentMode() {
        return currentMode;
    }

    public void setCurrentMode(AdaptiveMode currentMode){
        this.currentMode = currentMode;
    }

    private boolean firststart;
    /**
     * @return Flag to save track point.
     */
    public boolean isAccepted() {
        // The first fix never passes, because oldLocation is still empty. All three thresholds
        // must be strictly exceeded, with speed converted from m/s to km/h.
        if(oldLocation!=null&&location!=null&&currentMode!=null) {
            if(fAngle > currentMode.getAngle() && acceleration > currentMode.getAcceleration() && location.getSpeed() * 3.6 > currentMode.getSpeed()){
                Logger.i(Tag, "Save track point adaptive. Speed:" + Math.round(location.getSpeed() * 3.6) + "; acceleration:" + acceleration + "; angle:" + Math.round(location.getBearing()) + "; difference:" + fAngle+ "; distance:" + localDistance + "; time:" + (location.getTime() - oldLocation.getTime()) / 1000, true);
            } else if(localDistance > currentMode.getDistance()){
                Logger.i(Tag, "Save track point distance. Speed:" + Math.round(location.getSpeed() * 3.6) + "; acceleration:" + acceleration + "; angle:" + Math.round(location.getBearing()) + "; difference:" + fAngle + "; distance:" + localDistance + "; time:" + (location.getTime() - oldLocation.getTime()) / 1000, true);
            } else if(firststart){
                Logger.i(Tag, "Save track point first. Speed:" + Math.round(location.getSpeed() * 3.6) + "; acceleration:" + acceleration + "; angle:" + Math.round(location.getBearing()) + "; difference:" + fAngle, true);
            } else {
                return false;
            }
            // Clearing the anchor makes the next setLocation re-anchor at the kept fix, so the
            // next distance is measured from this point.
            localDistance = 0;
            oldLocation = null;
            firststart = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check mode on conformity to current average speed and change current mode.
     */
    private void checkAdaptiveMode() {
        // Without an anchor, fAngle and localDistance keep their values from the previous call.
        if(location!=null&&oldLocation!=null) {
            fAngle = (int) Math.abs(location.getBearing() - oldLocation.getBearing());
            // Rounded up to whole metres, so 12.1 m becomes 13.
            localDistance = new BigDecimal(location.distanceTo(oldLocation)).setScale(0, RoundingMode.UP).intValue();
        }
        // Takes the shorter way round: bearings 350 and 10 differ by 340, which becomes 20.
        if(fAngle>180){
            fAngle=360-fAngle;
        }
        Logger.v(Tag, "Speed:" + Math.round(location.getSpeed() * 3.6) + "; acceleration:" + acceleration + "; angle:" + Math.round(location.getBearing()) + "; difference of angle:" + fAngle + (currentMode != null ? (" Adaptive mode name is " + currentMode.getName(context)) : ""), true);
        if (modeTime == 0) {
            modeTime = location.getTime();
        }

        // Computed before this fix's speed is added, so the current fix first affects the next
        // check.
        double avgSpeed = getAvgSpeed();

        // find the mode whose speed is below and closest to the average speed.
        AdaptiveMode newMode = null;
        if (list != null) {
            // Only modes whose speed is strictly below the average are candidates, and the nearest
            // one wins. An average of 50 with modes at 0, 30 and 60 picks 30; an average of 0
            // picks none, so the mode stays.
            double minDifference = 10000;
            for (AdaptiveMode adptMode : list) {
                if(avgSpeed > adptMode.getSpeed()) {
                    if (minDifference > Math.abs(adptMode.getSpeed() - avgSpeed)) {
                        minDifference = Math.abs(adptMode.getSpeed() - avgSpeed);
                        newMode = adptMode;
                    }
                }
            }
            // A candidate with the same id as the current mode triggers no notification.
            if (newMode != null && newMode.getId() != currentMode.getId()) {
                currentMode = newMode;
                Logger.v(Tag, "Adaptive mode was changed. Average speed: " + avgSpeed + " Adaptive mode name is " + currentMode.getName(context)
                        + "\n Angle: " + currentMode.getAngle() + "\n Acceleration: " + currentMode.getAcceleration() + "\n Speed: " + currentMode.getSpeed()
                        + "\n Time: " + currentMode.getTime() + "\n Distance: " + currentMode.getDistance(), true);

                if (onAdaptiveModeChanged != null) {
                    onAdaptiveModeChanged.onModeChanged(currentMode);
                }

                // The broadcast is limited to this app's package and carries mode 0, plus the new
                // mode serialised with Gson.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.app.rtt.changemode");
                broadcastIntent.setPackage(context.getPackageName());
                broadcastIntent.putExtra("mode", 0);
                if (currentMode != null) {
                    broadcastIntent.putExtra("adaptive_mode", new Gson().toJson(currentMode));
                }
                context.sendBroadcast(broadcastIntent);
            } else {
                Logger.v(Tag, "Adaptive mode not changed. Average speed: " + avgSpeed + "Adaptive mode name is " + currentMode.getName(context) +
                        "\nAngle: " + currentMode.getAngle() + "\nAcceleration: " + currentMode.getAcceleration() + "\nSpeed: " + currentMode.getSpeed() +
                        "\nTime: " + currentMode.getTime() + "\nDistance: " + currentMode.getDistance(), true);
            }
        }

        //очищаем записи ускорения которые старше 1 минута
        Logger.i(Tag, "save speed for mode " + (location.getSpeed() * 3.6) + "\nacceleration = " + acceleration, true);
        // Sample age is measured with System.currentTimeMillis, not with the fixes' own times.
        long currentTime = System.currentTimeMillis();
        while (!accelerationList.isEmpty()) {
            if (currentTime - accelerationList.peek().timestamp > CHECK_SHAKE_TIME_IN_MILLIS) {
                accelerationList.poll();
            } else {
                break;
            }
        }
        // More than 10 shake samples in the last minute lets the fix's real speed count; otherwise
        // 0 is recorded, which lowers the average.
        if(!accelerationList.isEmpty() && accelerationList.size() > 10) {
            addSpeed(location.getSpeed() * 3.6);
            Logger.i(Tag, "save real speed " + (location.getSpeed() * 3.6) + "\naccelerationList.size = " + accelerationList.size(), true);
        }else {
            addSpeed(0);
            Logger.i(Tag, "save null speed \naccelerationList.size = " + accelerationList.size(), true);
        }
    }

    private double getAvgSpeed(){
        // Returns 0 when there are no samples; no mode speed of 0 or more is below that value.
        if(speedList.isEmpty()){
            return 0;
        }
        // For example, samples of 36, 0 and 54 give 90 / 3 = 30.
        return totalSpeed/speedList.size();
    }

    private void addSpeed(double speed){
        long currentTime = System.currentTimeMillis();
        speedList.add(new LocationSpeed(speed, currentTime));
        totalSpeed+=speed;
        // Samples are in time order, so eviction stops at the first one younger than five minutes,
        // and each evicted speed is subtracted from the total.
        while (!speedList.isEmpty()) {
            if ((currentTime - speedList.peek().timestamp) > CHECK_TIME_IN_MILLIS) {
                LocationSpeed  l=speedList.poll();
                totalSpeed-=l.speed;
            } else {
                break;
            }
        }
    }

    /**
     * Records the shake force with the current time.
     */
    public void setAccelerationShake(double forse) {
        long currentTime = System.currentTimeMillis();
        // Samples are only appended here and are pruned by the next mode check, so the queue grows
        // while no location arrives.
        accelerationList.add(new AccelerationData(forse, currentTime));
    }

    /**
     * Optional listener, told of each mode switch before the broadcast is sent.
     */
    private OnAdaptiveModeChanged onAdaptiveModeChanged;

    public void setOnAdaptiveModeChanged(OnAdaptiveModeChanged onAdaptiveModeChanged) {
        this.onAdaptiveModeChanged = onAdaptiveModeChanged;
    }

    public void loadAdaptiveModes() {
        AdaptiveDatabase adaptiveDatabase = App_Application.instance.getAdaptiveDatabase();
        if (adaptiveDatabase != null) {
            AdaptiveDao adaptiveDao = adaptiveDatabase.adaptiveDao();

            if (adaptiveDao != null) {
                // Runs the blocking query off the calling thread; list and currentMode stay empty
                // until it finishes.
                new Thread(() -> {
                    Logger.v(Tag, "Start thread to load adaptive modes.", false);
                    List<AdaptiveMode> loadList = adaptiveDao.getAll();
                    if (loadList != null) {
                        // Appends, so each call adds the loaded rows again to any rows already
                        // held.
                        list.addAll(loadList);
                        Logger.v(Tag, "Loading completed. Count of modes: " + (list != null ? list.size() : "null"), false);
                        if (list.size() != 0) {
                            currentMode = list.get(0);
                        }
                    }
                }).start();
            }
        }
    }

    public int getMaxTime() {
        int maxTime = 0;
        // Returns the largest mode time multiplied by 1000, so times of 10 and 60 give 60000;
        // returns 0 when no modes are loaded.
        if (list != null) {
            for (AdaptiveMode adptMode : list) {
                if (maxTime < adptMode.time) {
                    maxTime = adptMode.time;
                }
            }
        }
        return maxTime * 1000;
    }
}
