/*
 * Formats a coordinate as whole degrees followed by decimal minutes with 4 places, plus N/S or E/W
 * from the sign; e.g. 55.75 gives 5545.0000. All converters share one static StringBuilder and are
 * synchronized on the class, so calls never interleave in it.
 */
package com.app.rtt.protocols;

public class GpsUtil {
	
	private static final StringBuilder sb = new StringBuilder(20);

	public static String latitudeRef(double latitude) {
		return latitude < 0.0d ? "S" : "N";
	}

	public static String longitudeRef(double longitude) {
		return longitude < 0.0d ? "W" : "E";
	}

	public static final synchronized String convertLat(double value) {
		double temp = Math.abs(value);
		int degree = (int) temp;
		double mm = (temp - (double) degree) * 60d;
		sb.setLength(0);
		sb.append(degree);
		if(mm < 10)
			sb.append("0");
		// Replacing the comma keeps a point separator in locales that format decimals with a
		// comma; minutes below 10 get a leading zero, e.g. 5.5 becomes 05.5000.
		sb.append(String.format("%.4f", mm).replace(",", "."));

		return sb.toString();
	}
	
	public static final synchronized String convertLatWialon(double value) {
		double temp = Math.abs(value);
		int degree = (int) temp;
		double mm = (temp - (double) degree) * 60d;
		sb.setLength(0);
		// Pads degrees to 2 digits, e.g. 3.5 gives 0330.0000 where convertLat gives 330.0000.
		if(degree < 10)
			sb.append("0");
		sb.append(degree);
		if(mm < 10)
			sb.append("0");
		sb.append(String.format("%.4f", mm).replace(",", "."));

		return sb.toString();
	}
	
	/**
	 * Pads degrees to 3 digits, e.g. 37.5 gives "03730.0000".
	 */
	public static final synchronized String convertLonWialon(double value) {
		double temp = Math.abs(value);
		int degree = (int) temp;
		double mm = (temp - (double) degree) * 60d;
		sb.setLength(0);
		if(degree < 10){
			sb.append("00");
		} else if(degree >= 10 && degree < 100) {
			sb.append("0");
		}
		sb.append(degree);
		if(mm < 10)
			sb.append("0");
		sb.append(String.format("%.4f", mm).replace(",", "."));

		return sb.toString();
	}

	public static final synchronized String convertLon(double value) {
		double temp = Math.abs(value);
		int degree = (int) temp;
		double mm = (temp - (double) degree) * 60d;
		sb.setLength(0);
		// Always prefixes one zero, e.g. 37.5 gives 03730.0000.
		sb.append("0");
		sb.append(degree);
		if(mm < 10)
			sb.append("0");
		sb.append(String.format("%.4f", mm).replace(",", "."));

		return sb.toString();
	}
}
