/*
 * Holds device and account screen state as LiveData and runs the network calls that feed it:
 * tracker registration, the device-list lookup for the stored IMEI, paid activation, account info,
 * the country list and IMEI checks. Most requests run on a new Thread and hand back their outcome
 * with postValue, while the Connection task threads report through delegates. Credentials are
 * usually read from default SharedPreferences and the password is MD5-hashed before it is posted.
 * Several methods also read or write cached values there, such as the last account response, the
 * test-tracker creation time and the raw country list.
 */
package com.app.lgtlogin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.lib.constants.Connection;
import com.lib.customtools.Country;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceViewModel extends AndroidViewModel {
    /**
     * Built from the runtime class, so a subclass would log under its own name.
     */
    private final String Tag = this.getClass().getName();
    /**
     * Values carried in DeviceState.result. OK means the stored IMEI was found as a test device.
     * FAIL means the response was missing or had an unknown result. EPSENT means the server
     * answered "001" or the device list had no matching test device.
     */
    public static final int RESULT_OK = 1;
    public static final int RESULT_FAIL = 2;
    public static final int RESULT_EPSENT = 3;
    /**
     * One value with two uses: it is passed to the add-device check task, and checkImei also posts
     * it when there is no network.
     */
    public static final String NO_INTERNER_REQUEST = "1";

    /**
     * Preference key under which loadCountries stores the raw country-list response text.
     */
    public static final String COUNTRY_LIST = "country_list";

    private final MutableLiveData<AddDeviceResult> addDeviceResult = new MutableLiveData<>();
    private final MutableLiveData<DeviceState> testTrackerState = new MutableLiveData<>();
    private final MutableLiveData<String> payData = new MutableLiveData<>();
    private final MutableLiveData<String> balances = new MutableLiveData<>();
    /**
     * Plain flag with no observers; it lives as long as the ViewModel, so it survives
     * configuration changes.
     */
    private boolean needStart = false;
    private MutableLiveData<Boolean> reloadFragmentsData = new MutableLiveData<>();
    private MutableLiveData<Connection.Account> accountData = new MutableLiveData<>();
    private final MutableLiveData<Intent> recevierAction = new MutableLiveData<>();
    private final MutableLiveData<Boolean> validImeiState = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mapVisible = new MutableLiveData<>();
    private final MutableLiveData<ArrayList<Country>> countryList = new MutableLiveData<>();
    /**
     * Receives only the non-1000 codes from Country.getRequestResult; a successful load is
     * reported through countryList instead.
     */
    private final MutableLiveData<Integer> countryLoadResult = new MutableLiveData<>();
    /**
     * Carries the caller-supplied result, NO_INTERNER_REQUEST, or whatever string the add-device
     * task delivers.
     */
    private final MutableLiveData<String> checkImei = new MutableLiveData<>();

    public DeviceViewModel(Application app) {
        super(app);
    }

    public MutableLiveData<AddDeviceResult> getAddDeviceResult() {
        return addDeviceResult;
    }

    public MutableLiveData<DeviceState> getTestTrackerState() {
        return testTrackerState;
    }

    public MutableLiveData<String> getPayData() {
        return payData;
    }

    public void setNeedStart(boolean needStart) {
        this.needStart = needStart;
    }

    public boolean isNeedStart() {
        return needStart;
    }

    /**
     * Runs addTracker off the main thread and posts the raw server reply together with the IMEI
     * and test flag, so observers can match a reply to its request. The model argument is passed
     * into addTracker's name parameter, and the model number sent is the fixed 262.
     */
    public void regDevice(Context context, String userName, String userPass, String imei, String model, int testDevice, int serverId) {
        new Thread(() -> {
            Logger.i(Tag, "Save tracker task started", true);
            String result = addTracker(context, userName, userPass, imei, 262, model, testDevice, serverId);
            Logger.i(Tag, "Save tracker task result: " + result, true);
            addDeviceResult.postValue(new AddDeviceResult(imei, testDevice, result));
        }).start();
    }

    public MutableLiveData<String> getBalances() {
        return balances;
    }

    /**
     * Sends a tracker_add request (API version 2) to the param endpoint and returns the response
     * string unparsed. The call waits for that response, so in this class it only runs on
     * background threads.
     */
    public static String addTracker(Context context, String userName, String userPass, String imei, int model, String name, int testDevice, int server_id) {
        PreferenceManager.getDefaultSharedPreferences(context);

        // Only the MD5 of the password goes into the request, under the passmd key.
        String pass_md5 = CustomTools.getMD5String(userPass);
        Map<String, String> params = new HashMap<>();
        params.put("username", userName);
        params.put("passmd", pass_md5);
        params.put("v", "2");
        params.put("act", "tracker_add");
        params.put("imei", imei);
        params.put("model", String.valueOf(model));
        params.put("name", name);
        params.put("testdevice", String.valueOf(testDevice));

        params.put("server_id", String.valueOf(server_id));

        return HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), params);
    }

    public MutableLiveData<Boolean> getReloadFragmentsData() {
        return reloadFragmentsData;
    }

    /**
     * Uses postValue, so it can be called from any thread; several calls made before observers run
     * are delivered as one value.
     */
    public void reloadFragments() {
        reloadFragmentsData.postValue(true);
    }

    /**
     * Fetches the account's device list and decides whether the IMEI stored under pref_imei is a
     * test device. With result "ok" and Data [{imei matching, testdev "1"}], it posts RESULT_OK
     * and true. With testdev "0", it posts RESULT_EPSENT and false. A result of "001" gives
     * EPSENT, and any other result gives FAIL.
     */
    public void getTrackerState() {
        new Thread(() -> {
            Logger.v(Tag, "Get devices list from server", false);

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());
            String devices = getDevicesList(getApplication().getApplicationContext());
            int devicesResult = DeviceViewModel.RESULT_FAIL;
            boolean isTestDevice = false;
            JSONArray jaData;
            JSONObject jObject;

            // A null or empty response skips parsing entirely and leaves RESULT_FAIL.
            if (devices != null && devices.length() != 0) {
                try {
                    jObject = new JSONObject(devices);
                    String result = jObject.getString("result");

                    if (result.equals("001")) devicesResult = DeviceViewModel.RESULT_EPSENT;

                    if (result.equalsIgnoreCase("ok")) {
                        jaData = jObject.getJSONArray("Data");
                        // Stays "absent" unless a matching test device is found
                        devicesResult = DeviceViewModel.RESULT_EPSENT;
                        for (int i = 0; i < jaData.length(); i++) {
                            JSONObject jsonObject = jaData.getJSONObject(i);
                            // Entries that lack an imei are skipped rather than aborting the whole
                            // scan.
                            if (jsonObject == null || jsonObject.isNull("imei")) {
                                continue;
                            }

                            String imei = jsonObject.getString("imei");
                            // A missing pref_imei is compared as "", so it only matches an entry
                            // whose imei is empty.
                            if (imei.equals(pref.getString("pref_imei", ""))) {
                                Logger.v(Tag, "Device " + imei + " was found.", false);
                                if (!jsonObject.isNull("testdev")) {
                                    String testdevice = jsonObject.getString("testdev");

                                    // A null or empty testdev leaves this entry unmatched, and the
                                    // loop goes on to the next one.
                                    if (testdevice != null && testdevice.length() != 0) {
                                        try {
                                            // Only a value that parses to 1 counts. "0" or
                                            // non-numeric text sends the loop on to the next
                                            // entry.
                                            if (Integer.parseInt(testdevice) != 1) {
                                                continue;
                                            }
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                            continue;
                                        }
                                        isTestDevice = true;
                                        // The creation time is written once. After it is non-zero,
                                        // later lookups keep the first stored value.
                                        if (pref.getLong("test_tracker_created", 0L) == 0L) {
                                            Logger.v(Tag, "Test date value is 0. Set from request for device.", false);
                                            if (!jsonObject.isNull("dt")) {
                                                String date = jsonObject.getString("dt");
                                                // The pattern is year-month-day hour:minute:second
                                                // in the device's default time zone, and the result
                                                // is stored as epoch milliseconds. A malformed dt is
                                                // only logged, so the value stays 0 and the next
                                                // lookup tries again.
                                                SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                                try {
                                                    long ms_date = dt.parse(date).getTime();
                                                    pref.edit().putLong("test_tracker_created", ms_date).commit();
                                                    Logger.v(Tag, "Test date set to " + ms_date, false);
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                        // The first matching test device decides the result, so
                                        // the loop stops here.
                                        devicesResult = DeviceViewModel.RESULT_OK;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Posted whether or not parsing succeeded, so each call produces one DeviceState for
            // observers.
            testTrackerState.postValue(new DeviceState(devicesResult, isTestDevice));
        }).start();
    }

    /**
     * Posts to the view-device endpoint (API version 3, app "mda") with the stored login and the
     * MD5 of the stored password, and returns the raw JSON text.
     */
    private static String getDevicesList(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String logTmp = preferences.getString("pref_lgt_login", "");
        String pasTmp = preferences.getString("pref_lgt_passwd", "");
        pasTmp = CustomTools.getMD5String(pasTmp);

        Map<String, String> params = new HashMap<>();
        params.put("username", logTmp);
        params.put("passmd", pasTmp);
        params.put("v", "3");
        params.put("app", "mda");

        return HttpTools.get_https_post_response(context, WebApi.getViewDevicePhpPath(context), params);
    }

    /**
     * Value posted by getTrackerState: result is one of the RESULT_ constants, and isTest tells
     * whether the stored IMEI was found flagged as a test device.
     */
    public static class DeviceState {
        public int result;
        public boolean isTest;

        public DeviceState(int result, boolean isTest) {
            this.result = result;
            this.isTest = isTest;
        }
    }

    /**
     * Reads the stored IMEI on a background thread and posts the raw setPayTracker reply to
     * payData.
     */
    public void setPaymentTracker(Context context) {
        new Thread(() -> {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            payData.postValue(setPayTracker(context, preferences.getString("pref_imei", ""), Connection.getCurrentLocale(context)));
        }).start();
    }

    /**
     * Sends a tracker_enable request (API version 1) with notfree set to "1" and the given
     * language. The credentials come from preferences, not from the arguments.
     */
    public static String setPayTracker(Context context, String imei, String locale) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String logTmp = preferences.getString("pref_lgt_login", "");
        String pasTmp = preferences.getString("pref_lgt_passwd", "");
        pasTmp = CustomTools.getMD5String(pasTmp);

        Map<String, String> params = new HashMap<>();
        params.put("username", logTmp);
        params.put("passmd", pasTmp);
        params.put("v", "1");
        params.put("act", "tracker_enable");
        params.put("imei", imei);
        params.put("notfree", "1");
        params.put("lang", locale);

        return HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), params);
    }

    /**
     * With no network, balances is set to "" through setValue, which LiveData accepts only on the
     * main thread, so this method must be called there. Otherwise the account-info task runs with
     * the given login and password, and its result replaces balances.
     */
    public void loadAccountBalance(String login, String password) {
        Context context = getApplication().getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());
        String request = preferences.getString("last_req_" + preferences.getString("pref_lgt_login", ""), "");

        if (request != null && request.length() != 0) {
            Connection.Account account = new Gson().fromJson(request, Connection.Account.class);
        }

        if (!CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag)) {
            balances.setValue("");
            return;
        }

        Connection.TaskAccountInfoThread taskAccountInfoThread = new Connection.TaskAccountInfoThread(getApplication().getApplicationContext());
        taskAccountInfoThread.delegate = result -> balances.setValue(result);
        taskAccountInfoThread.setParams(login, password, Connection.getCurrentLocale(context), preferences.getString("pref_imei", ""));
        taskAccountInfoThread.start();
    }

    public MutableLiveData<Connection.Account> getAccountData() {
        return accountData;
    }

    /**
     * Fetches account info. A non-empty reply is cached under "last_req_" plus the login, then
     * parsed with Gson, and its apppass is saved on its own. A null or empty reply posts null to
     * accountData.
     */
    public void loadAccount(String login, String password) {
        Connection.TaskAccountInfoThread taskAccountInfoThread = new Connection.TaskAccountInfoThread(getApplication().getApplicationContext());
        taskAccountInfoThread.delegate = result -> {
            Connection.Account account = null;
            if (result != null && !result.isEmpty()) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());
                // Uses the same key shape that loadAccountBalance reads back for the stored login.
                preferences.edit().putString("last_req_" + login, result).apply();

                account = new Gson().fromJson(result, Connection.Account.class);
                preferences.edit().putString("apppass", account.getApppass()).apply();
            }
            accountData.postValue(account);
        };
        Context context = getApplication().getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());
        taskAccountInfoThread.setParams(login, password, Connection.getCurrentLocale(context), preferences.getString("pref_imei", ""));
        taskAccountInfoThread.start();
    }

    public MutableLiveData<Intent> getRecevierAction() {
        return recevierAction;
    }

    public MutableLiveData<Boolean> getValidImeiState() {
        return validImeiState;
    }

    public MutableLiveData<Boolean> getMapVisible() {
        return mapVisible;
    }

    public MutableLiveData<ArrayList<Country>> getCountryList() {
        return countryList;
    }

    /**
     * Fetches countries on a background thread, passing loadCached through to Country.getCountry.
     * A code other than 1000 goes to countryLoadResult and returns before anything is cached. With
     * 1000, the list is parsed, the entry whose code equals the current country is flagged, and
     * the list is posted.
     */
    public void loadCountries(boolean loadCached) {
        new Thread(() -> {
            String list = Country.getCountry(getApplication().getApplicationContext(),  Connection.getCurrentLocale(getApplication().getApplicationContext()), loadCached);
            Logger.d(Tag, "Get country list request result: " + list, false);
            int result = Country.getRequestResult(list);
            if (result != 1000) {
                Logger.v(Tag, "Load currency from server completed. Result: " + result, false);
                countryLoadResult.postValue(result);
                return;
            }
            ArrayList<Country> country_list = Country.getAllCountryFromJson(list);
            String current = Country.getCurrentCountry(list);
            // A null parsed list is not posted and does not update country_cache_time.
            if (country_list != null) {
                if (current != null && current.length() != 0) {
                    // Only the first entry with a matching code is flagged; an empty current value
                    // flags none.
                    for (Country country: country_list) {
                        if (country.getCode().equals(current)) {
                            country.setCurrent(true);
                            break;
                        }
                    }
                }
                countryList.postValue(country_list);
                PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext())
                        .edit().putLong("country_cache_time", System.currentTimeMillis()).commit();
                Logger.v(Tag, "Load currency from server completed. Result: " + result + " size: " + country_list.size(), false);
            } else {
                Logger.v(Tag, "Load currency from server completed. Result: " + result + " List is null", false);
            }
            // The raw response is saved under COUNTRY_LIST whenever the code was 1000, even if
            // parsing gave a null list.
            PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext())
                    .edit().putString(COUNTRY_LIST, list).commit();
        }).start();
    }

    public MutableLiveData<Integer> getCountryLoadResult() {
        return countryLoadResult;
    }

    public MutableLiveData<String> getCheckImei() {
        return checkImei;
    }

    /**
     * A non-empty result skips the check and is echoed straight to checkImei. With an empty result
     * and a network connection, the add-device task runs a "check" request with the stored login
     * and password. With no network, NO_INTERNER_REQUEST is posted. An empty imei starts nothing
     * and posts nothing. The direct writes use setValue, so call this on the main thread.
     */
    public void checkImei(Activity activity, String imei, String result) {
        if (result.length() == 0) {
            if (CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag)) {
                Connection.TaskAddDeviceThread taskAddDevice;
                taskAddDevice = new Connection.TaskAddDeviceThread(activity, activity);
                taskAddDevice.delegate = str -> checkImei.setValue(str);
                if (!imei.equals("")) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());
                    taskAddDevice.setParams(preferences.getString("pref_lgt_login", ""), preferences.getString("pref_lgt_passwd", ""), imei, NO_INTERNER_REQUEST, "check");
                    taskAddDevice.start();
                }
            } else {
                checkImei.setValue(NO_INTERNER_REQUEST);
            }
        } else {
            checkImei.setValue(result);
        }
    }

    /**
     * Value posted by regDevice that pairs the server reply with the IMEI and test flag it was
     * sent for. Its setters allow changes after it has been posted.
     */
    public static class AddDeviceResult {
        private String imei;
        private int testDevice;
        private String result;

        public AddDeviceResult(String imei, int testDevice, String result) {
            this.imei = imei;
            this.testDevice = testDevice;
            this.result = result;
        }

        public String getImei() {
            return imei;
        }

        public void setImei(String imei) {
            this.imei = imei;
        }

        public int getTestDevice() {
            return testDevice;
        }

        public void setTestDevice(int testDevice) {
            this.testDevice = testDevice;
        }

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            this.result = result;
        }
    }
}
