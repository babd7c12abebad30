package com.app.rtt.location;

import android.location.Location;

/**
 * One position handed from the location layer to the services and protocols: the fix, its type
 * ("A" GPS fix, "V" LBS, "P" ping), the satellites in use (-1 when unknown) and the cell it was
 * taken in.
 */
public class LocationData {

    private final Location location;
    /**
     * The only mutable field: setLocationType retypes a point that has already been built.
     */
    private String locationType;
    private final int satellites;
    private final LbsInfo lbsInfo;

    public LocationData(Location location, String locationType, int satellites, LbsInfo lbsInfo) {
        this.location = location;
        this.locationType = locationType;
        this.satellites = satellites;
        // A null cell becomes all zeros, so getLbsInfo never returns null and the protocol reads
        // it without a check.
        this.lbsInfo = lbsInfo != null ? lbsInfo : new LbsInfo(0, 0, 0, 0, 0);
    }

    public Location getLocation() {
        return location;
    }

    public String getLocationType() {
        return locationType;
    }

    public void setLocationType(String locationType) {
        this.locationType = locationType;
    }

    public int getSatellites() {
        return satellites;
    }

    public LbsInfo getLbsInfo() {
        return lbsInfo;
    }

    /** The serving cell: country and network codes, area, cell id and signal strength in dBm. */
    public static class LbsInfo {
        private final int mcc;
        private final int mnc;
        private final int lac;
        private final int cell;
        /**
         * Unknown values arrive here as 0 (see LocationHelper.lbs).
         */
        private final int strength;

        public LbsInfo(int mcc, int mnc, int lac, int cell, int strength) {
            this.mcc = mcc;
            this.mnc = mnc;
            this.lac = lac;
            this.cell = cell;
            this.strength = strength;
        }

        public int getMcc() {
            return mcc;
        }

        public int getMnc() {
            return mnc;
        }

        public int getLac() {
            return lac;
        }

        public int getCell() {
            return cell;
        }

        public int getStrength() {
            return strength;
        }
    }
}
