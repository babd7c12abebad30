/*
 * Builds OziExplorer track point text: a fixed six-line header and one comma-separated line per
 * point, all ending in CRLF. It later rewrites a saved file's sixth header line with the number of
 * point lines, counted as CRLF line ends minus the six header lines.
 */
package com.lib.plt;

import com.lib.logger.Logger;
import com.lib.tracktools.TrackTools;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unused")
public class PLT
{
	private static final String Tag = "PLT";

	
	public PLT(){
		
	}
	
	
	public static String get_gps_start_section(){
		
		// Each header line ends in CRLF, and the sixth, "0", is the count that reculc_points_count
		// overwrites, so the header must stay exactly six lines.
		String start = "OziExplorer Track Point File Version 2.1\r\n";
		start = start + "WGS 84\r\n";
		start = start + "Altitude is in Feet\r\n";
		start = start + "Reserved 3\r\n";
		start = start + "0,2,255,routelog.example,1,0,0,255\r\n";
		start = start + "0\r\n";
		
		return start;
	}
	
	
	/**
	 * Fields go out as lat, lon, code, alt, day count, ddMMyy date and HHmmss.SSS time, stamped
	 * with the current system time. timeZone 0 formats in UTC and any other value in the device's
	 * default zone.
	 */
	public static String get_coords_section(String lat, String lon, String alt, String code, int timeZone){
		
		DateFormat plt_date = new SimpleDateFormat("ddMMyy");
    	DateFormat plt_time = new SimpleDateFormat("HHmmss.SSS");
    	if(timeZone == 0){
			Logger.v(Tag, "Set time zone to UTC", false);
			plt_date.setTimeZone(TimeZone.getTimeZone("UTC"));
			plt_time.setTimeZone(TimeZone.getTimeZone("UTC"));
		}else{
			Logger.v(Tag, "Set time zone to UTC"+java.util.TimeZone.getDefault(), false);
			plt_date.setTimeZone(java.util.TimeZone.getDefault());
			plt_time.setTimeZone(java.util.TimeZone.getDefault());
		}
    	String time = "";
		Date d = new Date();

		String date = "";
		date = plt_date.format(d);

		int offset = plt_date.getTimeZone().getOffset(System.currentTimeMillis());
		int seconds = 60;
		int minutes = 60;

		// offset of the zone used for the date and time, in whole hours, expressed in seconds
		offset = offset / 1000 / minutes / seconds;
		// Example: a +5:30 zone gives 19800000 ms, which divides down to 5 whole hours, then
		// 5*60*60 = 18000 seconds; the half hour is dropped.
		offset = offset*seconds*seconds;
		
		// 2209161600 below is 25569 days of 86400 seconds, so the result is days since the Unix
		// epoch plus 25569, shifted by the zone offset; epoch 0 in UTC gives 25569.0, six hours
		// later 25569.25.
		double excel_date = 25569;

		// fractional day count used by the PLT date field
		excel_date = (((d.getTime() / 1000) + offset + 2209161600L)/ 86400.0d );

		time = plt_time.format(d);
		
		String plt = lat + "," + lon + ","  + code + "," + alt + "," + excel_date + "," + date + "," + time;
		plt = plt + "\r\n";
		
		
		return plt;
	}
	
	
	public static void reculc_points_count(File fl) {
		
		String full_content = "";
		try {
			full_content = TrackTools.read_file_as_string(fl.getPath());
		} catch (IOException e) {
			Logger.e("reculc_points_count", "", e, false);
		}
		
		// Only CRLF pairs count, so a last line without CRLF is not counted. Example: header plus
		// three point lines gives 9 - 6 = 3.
		int num = strings_count(full_content);
		
		// substruct GPS start section (6 strings)
		num = num - 6;
		if(num < 0)
			num = 0;
		
		
		// The loop leaves pos1 on the fifth CRLF, each search starting two characters past the
		// previous match, and pos2 then finds the sixth, bounding the old count line.
		int pos1 = 0;
		for(int i = 0; i <= 4; i ++){
			int pos2 = full_content.indexOf("\r\n", pos1 + 2);
			if(pos2 > 0)
				pos1 = pos2;
		}
		int pos2 = full_content.indexOf("\r\n", pos1 + 2);
		
		String start_cont = "";
		try{
			start_cont = full_content.substring(0, pos1);
		}catch(StringIndexOutOfBoundsException e){
			Logger.e("reculc_points_count", "", e, true);
		}catch(NullPointerException e){
			Logger.e("reculc_points_count", "", e, true);
		}
		
		String end_cont = "";
		try{
			end_cont = full_content.substring(pos2 + 2);
		}catch(StringIndexOutOfBoundsException e){
			Logger.e("reculc_points_count", "", e, true);
		}catch(NullPointerException e){
			Logger.e("reculc_points_count", "", e, true);
		}
		
		// A failed read gives empty content, and a header with no points leaves nothing after the
		// sixth CRLF; either way the file keeps its old count.
		if(start_cont.equals("") || end_cont.equals("")){
			
			Logger.i("reculc_points_count", "new content fail", true);
			
		}else{
			
			String new_content = start_cont + "\r\n" + num + "\r\n" + end_cont;
			
			TrackTools.replace_file(new_content, fl.getAbsolutePath());
		}
	}
	
	private static int strings_count(String content) {
		
	    String lineEnd = "\r\n";

	    Pattern pattern = Pattern.compile(lineEnd);
	    Matcher matcher = pattern.matcher(content);
	    int strings_count = 0;

	    while (matcher.find()) {
	        strings_count++;
	    }
	    
	    return strings_count;
	}
}
