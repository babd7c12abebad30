/*
 * Every point handed on passes through deliver, which tags it with the serving cell and clears the
 * pending read. A read is the readRequest flag: getLocation sets it and, without a GPS fix, starts
 * a network request whose timeout can fall back to the newest known position. Each GPS fix
 * restarts a 30 s timer whose expiry reports the fix as lost. Fixes and acceleration readings also
 * feed the adaptive handler, and saved history points carry the speed and altitude maxima
 * collected between saves.
 */
package com.app.rtt.location;

import android.Manifest;
import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import com.app.realtimetracker.App_Application;
import com.app.rtt.dao.LocationHistory;
import com.app.rtt.sensors.AccelerometerListener;
import com.app.rtt.sensors.LinearAcceleration;
import com.app.rtt.settings.adaptive.AdaptiveHandler;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.List;

/**
 * Location layer of the tracking services: GPS ("A") and network/cell ("V") positions from the
 * platform LocationManager, reported on the main thread through LocationEventListener.
 */
@SuppressWarnings({"MissingPermission", "deprecation"})
public class LocationHelper {

    private static final String Tag = "RTT_LocationHelper";
    /** No GPS fix for this long after the last one counts as a lost fix. */
    static final long FIX_TIMEOUT_MS = 30_000;
    /** How long an LBS request waits for the network provider. */
    static final long LBS_TIMEOUT_MS = 30_000;
    /** Linear acceleration above this (m/s^2) is recorded as a shake for the adaptive mode. */
    private static final double SHAKE_THRESHOLD = 0.5;

    private final Context context;
    // GPS and GNSS callbacks, both timeouts and every onMain task run on this handler, so those
    // paths touch the plain fields below from one thread.
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdaptiveHandler adaptiveHandler;
    private LocationManager locationManager;
    private GnssStatus.Callback gnssCallback;
    private TelephonyManager telephonyManager;

    // volatile so readers on other threads see the latest value; only the GPS listener sets it
    // true.
    private volatile boolean hasGpsFix;
    // Satellites used in the current fix, passed with each GPS delivery; -1 until a GNSS status
    // arrives or after the engine stops.
    private int satellites = -1;
    // lastGps and lastLbs are the newest positions per provider, used by the fallback;
    // lastAdaptive is the fix last given to the adaptive handler, compared by reference so one fix
    // is fed once.
    private Location lastGps, lastLbs, lastAdaptive;
    /** A read asked for by getLocation: the next GPS fix (or LBS position) goes to the service. */
    private boolean readRequest;
    /** Whether an LBS request that gets no answer is served from the last known position. */
    private boolean lbsFallback;
    /** true until the first GPS fix: that fix is delivered at once. */
    private boolean firstCoord = true;
    /** true until the first history point is saved. */
    private boolean firstSaved = true;
    // Highest speed (km/h) and altitude (m) of the GPS fixes since the last saved point; set back
    // to 0 by saveLocationHistory.
    private double maxSpeed, maxAlt;

    public LocationHelper(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** false: the first GPS fix is not delivered by itself, the caller asks with getLocation. */
    public void setFirstCoord(boolean firstCoord) {
        this.firstCoord = firstCoord;
    }

    public void initTelephonyManager() {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public void stopTelephony() {
        telephonyManager = null;
    }

    // Resets fix and read state for a new session; lastAdaptive, firstCoord, firstSaved and the
    // maxima keep their values.
    public void initLocationObject() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        hasGpsFix = false;
        satellites = -1;
        readRequest = false;
        lastGps = null;
        lastLbs = null;
    }

    /** Built on first use with its modes loaded; a change of adaptive mode is reported through onNotication. */
    public synchronized AdaptiveHandler getAdaptiveHandler() {
        if (adaptiveHandler == null) {
            adaptiveHandler = new AdaptiveHandler(context);
            adaptiveHandler.setOnAdaptiveModeChanged(mode -> LocationEventListener.getInstance().onNotication(mode.getNameId()));
            // Modes load only if the application object exists at creation; a handler built
            // without them is not reloaded later.
            if (App_Application.getInstance() != null) {
                adaptiveHandler.loadAdaptiveModes();
            }
        }
        return adaptiveHandler;
    }

    public boolean isGPSAvailable() {
        try {
            // isProviderEnabled can throw; any runtime exception counts as GPS unavailable, as
            // does a null manager.
            return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (RuntimeException e) {
            return false;
        }
    }

    public boolean isLocationPermission() {
        return CustomTools.check_permission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public boolean isHasGpsFix() {
        return hasGpsFix;
    }

    // ---- GPS ----

    public void init_gps_mode() {
        onMain(() -> {
            // Removes any earlier registration first, so a repeated call leaves neither two update
            // streams nor a stale loss timer.
            stopGPS();
            // Only fine location permission starts GPS; without it nothing is registered and no
            // event is reported.
            if (!isLocationPermission()) {
                Logger.i(Tag, "No location permission, GPS not started", true);
                return;
            }
            try {
                // Asks for fixes about every 1000 ms with no distance filter, with callbacks on
                // the main looper.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, gpsListener, Looper.getMainLooper());
                // The GNSS status callback exists from API 24; on older systems satellites stays
                // at -1.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Built once and reused, so stopGPS unregisters the same object that was
                    // registered.
                    if (gnssCallback == null) {
                        gnssCallback = new GnssStatus.Callback() {
                            @Override
                            public void onSatelliteStatusChanged(GnssStatus status) {
                                // Counts satellites used in the fix, not all visible ones: 12
                                // visible with 7 used gives 7.
                                int used = 0;
                                for (int i = 0; i < status.getSatelliteCount(); i++) {
                                    if (status.usedInFix(i)) {
                                        used++;
                                    }
                                }
                                satellites = used;
                            }

                            @Override
                            public void onStopped() {
                                satellites = -1;
                            }
                        };
                    }
                    // Status callbacks arrive on the main handler, the same thread as the location
                    // listener.
                    locationManager.registerGnssStatusCallback(gnssCallback, handler);
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // Failures are only logged; the caller gets no error and GPS stays off.
                Logger.e(Tag, "GPS start failed", e, true);
            }
        });
    }

    public void stopGPS() {
        // Cancels the pending loss check and clears the fix without reporting onFixLost.
        handler.removeCallbacks(fixLost);
        hasGpsFix = false;
        if (locationManager == null) {
            return;
        }
        locationManager.removeUpdates(gpsListener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && gnssCallback != null) {
            locationManager.unregisterGnssStatusCallback(gnssCallback);
        }
    }

    private final LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lastGps = location;
            // m/s to km/h: 10 m/s gives 36 km/h.
            maxSpeed = Math.max(maxSpeed, location.getSpeed() * 3.6);
            if (location.hasAltitude()) {
                maxAlt = Math.max(maxAlt, location.getAltitude());
            }
            // Each fix pushes the loss check 30 s forward, so onFixLost fires only after 30 s with
            // no fix at all.
            handler.removeCallbacks(fixLost);
            handler.postDelayed(fixLost, FIX_TIMEOUT_MS);
            // The change from no fix to fix is reported once, before the fix itself is delivered.
            if (!hasGpsFix) {
                hasGpsFix = true;
                // The very first fix turns into a read, so it is delivered without a getLocation
                // call.
                if (firstCoord) {
                    firstCoord = false;
                    readRequest = true;
                }
                LocationEventListener.getInstance().onFixAcuired();
            }
            // Fixes go out only while a read is pending, and deliver clears it, so one read yields
            // one fix; other fixes only update lastGps and the maxima.
            if (readRequest) {
                deliver(location, "A", satellites);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Provider off: the loss check is dropped and the fix cleared; listeners get
            // onGPSOutOfService, not onFixLost.
            handler.removeCallbacks(fixLost);
            hasGpsFix = false;
            LocationEventListener.getInstance().onGPSOutOfService();
        }

        @Override
        public void onProviderEnabled(String provider) {
            // hasGpsFix stays false until the next onLocationChanged.
            LocationEventListener.getInstance().onGPSInService();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    private final Runnable fixLost = () -> {
        // Reports only if the fix is still set; stopGPS and a disabled provider clear it first, so
        // each fix period yields at most one loss report.
        if (hasGpsFix) {
            hasGpsFix = false;
            LocationEventListener.getInstance().onFixLost();
        }
    };

    // ---- LBS ----

    public void init_lbs_mode() {
        onMain(() -> {
            // Seeds lastLbs with the platform's last network position when that is newer, giving
            // the fallback something before any request.
            Location known = lastKnown(LocationManager.NETWORK_PROVIDER);
            if (known != null && (lastLbs == null || known.getTime() > lastLbs.getTime())) {
                lastLbs = known;
            }
        });
    }

    /**
     * Asks the network provider for one position and delivers it as "V". With fallback, a request
     * that cannot be made or gets no answer within LBS_TIMEOUT_MS delivers the newest known
     * position instead (the one-time service must get an answer); without it that round is skipped.
     */
    public void startLBS(boolean fallback) {
        onMain(() -> requestLbs(fallback));
    }

    public void stopLBS() {
        // Removes timeout and listener together so neither a late answer nor a stale timeout
        // delivers after a stop.
        handler.removeCallbacks(lbsTimeout);
        if (locationManager != null) {
            locationManager.removeUpdates(lbsListener);
        }
    }

    private void requestLbs(boolean fallback) {
        // Cancels any earlier request first: at most one LBS listener and one timeout are pending.
        stopLBS();
        // lbsTimeout reads this flag when it runs, so the newest request's choice applies.
        lbsFallback = fallback;
        // Network positions need only coarse permission; fine permission also suffices.
        boolean permission = isLocationPermission() || CustomTools.check_permission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        try {
            if (permission && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, lbsListener, Looper.getMainLooper());
                handler.postDelayed(lbsTimeout, LBS_TIMEOUT_MS);
                return;
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Logger.e(Tag, "LBS request failed", e, true);
        }
        // No permission, provider off or a failed request: the timeout runs at once, so with
        // fallback the newest known position is delivered within this same call.
        lbsTimeout.run();
    }

    private final LocationListener lbsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Stops first so only the first answer is used.
            stopLBS();
            lastLbs = location;
            deliver(location, "V", -1);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    private final Runnable lbsTimeout = () -> {
        stopLBS();
        if (!lbsFallback) {
            Logger.i(Tag, "No LBS position", true);
            return;
        }
        // Newest of four candidates by fix time: lastGps at 100, lastLbs at 200, no network
        // position and a last GPS position at 150 gives lastLbs. It is delivered as "V" even when
        // the newest is a GPS fix.
        Location last = newest(newest(lastGps, lastLbs), newest(lastKnown(LocationManager.NETWORK_PROVIDER), lastKnown(LocationManager.GPS_PROVIDER)));
        if (last != null) {
            deliver(last, "V", -1);
        } else {
            Logger.i(Tag, "No LBS position and no last known position", true);
        }
    };

    // ---- reading ----

    /** The next GPS fix while GPS has a fix, else an LBS position, goes to onLocationUpdate. */
    public void getLocation() {
        onMain(() -> {
            readRequest = true;
            // With a fix the read waits for the next GPS fix; without one an LBS request with
            // fallback starts, and whichever delivers first cancels the other through deliver.
            if (!hasGpsFix) {
                requestLbs(true);
            }
        });
    }

    /**
     * Timer tick between saves: the current fix goes to the adaptive handler, and a point it
     * accepts restarts the service timer and asks for a save.
     */
    public void getLocationWithoutSend() {
        onMain(() -> {
            Location fix = lastGps;
            AdaptiveHandler adaptive = getAdaptiveHandler();
            // Skips when there is no fix, the same fix object was already offered, or adaptive
            // mode is off; two ticks before a new fix arrives feed it only once.
            if (!hasGpsFix || fix == null || fix == lastAdaptive || !adaptive.isAdaptiveModeEnabled()) {
                return;
            }
            // Marked before setLocation, so a rejected fix is not offered again.
            lastAdaptive = fix;
            adaptive.setLocation(fix);
            if (adaptive.isAccepted()) {
                // The timer restart comes before the save request.
                LocationEventListener.getInstance().onRestartTimer();
                LocationEventListener.getInstance().onSaveLocation(true);
            }
        });
    }

    /** Drops a pending read: the pending LBS request is cancelled and no fix is delivered. */
    public void resetReadRequest() {
        readRequest = false;
        // Clears the LBS timeout too, so a fallback cannot fire afterwards.
        stopLBS();
    }

    private void deliver(Location location, String type, int sats) {
        // Cleared before the listener runs: a getLocation made inside onLocationUpdate runs inline
        // on the main thread and starts a read that a later reset would cancel.
        resetReadRequest();
        // The cell is read at delivery time, not when the fix was taken.
        LocationEventListener.getInstance().onLocationUpdate(new LocationData(location, type, sats, getLbsInfo()));
    }

    // ---- acceleration ----

    public void init_acceleration() {
        AdaptiveHandler adaptive = getAdaptiveHandler();
        LinearAcceleration.startListening(context, new AccelerometerListener() {
            @Override
            public void onUpdateAcceleration(double acceleration) {
                adaptive.setAcceleration(acceleration);
                // Every reading goes to the handler; only those above 0.5 m/s^2 also count as
                // shakes: 0.7 is both, 0.3 only the first.
                if (acceleration > SHAKE_THRESHOLD) {
                    adaptive.setAccelerationShake(acceleration);
                }
            }

            // Raw axes and the listener's own shake signal are unused; the threshold above decides
            // shakes.
            @Override
            public void onAccelerationChanged(float x, float y, float z) {
            }

            @Override
            public void onShake(double acceleration) {
            }
        });
    }

    // ---- history ----

    /** Stores the point; maxSpeed/maxAlt are the highest values of the fixes since the last saved point. */
    public void saveLocationHistory(Location location, boolean isValid) {
        App_Application app = App_Application.getInstance();
        // Nothing is stored without a point or a database.
        if (location == null || app == null || app.getDatabase() == null) {
            return;
        }
        LocationHistory item = new LocationHistory();
        item.latitude = location.getLatitude();
        item.longitude = location.getLongitude();
        // Fix time when set, else the current time.
        item.date = location.getTime() > 0 ? location.getTime() : System.currentTimeMillis();
        item.altitude = location.getAltitude();
        item.speed = location.getSpeed() * 3.6;
        item.azimuth = location.getBearing();
        item.isValid = isValid;
        // true only for the first point this helper saves.
        item.isStart = firstSaved;
        // Includes this point: a tracked maximum of 50 km/h and a point at 10 m/s (36 km/h) stores
        // 50.
        item.maxSpeed = Math.max(maxSpeed, item.speed);
        item.maxAlt = Math.max(maxAlt, item.altitude);
        app.getDatabase().locationDao().insert(item);
        // Reset only after insert returns, so if insert throws, the start flag and maxima carry
        // over to the next save.
        firstSaved = false;
        maxSpeed = 0;
        maxAlt = 0;
    }

    // ---- helpers ----

    /** The serving cell of the TelephonyManager; zeros when unknown. */
    private LocationData.LbsInfo getLbsInfo() {
        // Zeros before initTelephonyManager or after stopTelephony.
        if (telephonyManager == null) {
            return new LocationData.LbsInfo(0, 0, 0, 0, 0);
        }
        try {
            List<CellInfo> cells = telephonyManager.getAllCellInfo();
            if (cells != null) {
                for (CellInfo cell : cells) {
                    // Only registered cells count; the first registered cell of a handled type is
                    // returned.
                    if (!cell.isRegistered()) {
                        continue;
                    }
                    if (cell instanceof CellInfoLte) {
                        CellIdentityLte id = ((CellInfoLte) cell).getCellIdentity();
                        // LTE has no LAC: the tracking area code fills that slot and the cell
                        // identity the cell slot.
                        return lbs(id.getMcc(), id.getMnc(), id.getTac(), id.getCi(), ((CellInfoLte) cell).getCellSignalStrength().getDbm());
                    }
                    if (cell instanceof CellInfoGsm) {
                        CellIdentityGsm id = ((CellInfoGsm) cell).getCellIdentity();
                        return lbs(id.getMcc(), id.getMnc(), id.getLac(), id.getCid(), ((CellInfoGsm) cell).getCellSignalStrength().getDbm());
                    }
                    if (cell instanceof CellInfoWcdma) {
                        CellIdentityWcdma id = ((CellInfoWcdma) cell).getCellIdentity();
                        return lbs(id.getMcc(), id.getMnc(), id.getLac(), id.getCid(), ((CellInfoWcdma) cell).getCellSignalStrength().getDbm());
                    }
                    // NR classes exist from API 29; their MCC and MNC come as strings and are
                    // parsed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell instanceof CellInfoNr) {
                        CellIdentityNr id = (CellIdentityNr) ((CellInfoNr) cell).getCellIdentity();
                        return lbs(parse(id.getMccString()), parse(id.getMncString()), id.getTac(), (int) id.getNci(), ((CellInfoNr) cell).getCellSignalStrength().getDbm());
                    }
                }
            }
        } catch (RuntimeException e) {
            // Cell info can throw, for example a SecurityException without location permission;
            // any runtime failure gives zeros.
            Logger.e(Tag, "Cell info failed", e, false);
        }
        // Also reached when the list is null or no registered cell is of a handled type.
        return new LocationData.LbsInfo(0, 0, 0, 0, 0);
    }

    /** Integer.MAX_VALUE is the platform's "unavailable" and becomes 0. */
    private static LocationData.LbsInfo lbs(int mcc, int mnc, int lac, int cell, int dbm) {
        return new LocationData.LbsInfo(known(mcc), known(mnc), known(lac), known(cell), known(dbm));
    }

    private static int known(int value) {
        return value == Integer.MAX_VALUE ? 0 : value;
    }

    private static int parse(String value) {
        try {
            // null or non-numeric codes become 0; "250" gives 250.
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Location lastKnown(String provider) {
        try {
            // Any runtime failure counts as no position, so the fallback goes on with the other
            // sources.
            return locationManager.getLastKnownLocation(provider);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Location newest(Location a, Location b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        // On equal times the first argument wins.
        return b.getTime() > a.getTime() ? b : a;
    }

    private void onMain(Runnable r) {
        // On the main thread the task runs at once, so its effects are in place when the call
        // returns; elsewhere it runs later on the main handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }
}
