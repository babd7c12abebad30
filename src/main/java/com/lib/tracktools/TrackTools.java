/*
 * Writes a GPS track to one file in GPX, KML, extended KML or PLT form, with the file name,
 * header, point lines and closing text all chosen from static settings. Callers set path, name,
 * format, change type, prefix, PLT code and time zone through the setters, call start_file_write,
 * pass strings from make_coord_string to write_in_file, and end with stop_file_write. Opening a
 * session closes the newest earlier track file, either by appending its closing text or by
 * recounting its PLT points, and may reopen today's file by cutting its closing off. A missing
 * target file is created with its header on the first write.
 */
package com.lib.tracktools;

import android.location.Location;
import android.os.Environment;

import com.lib.customtools.CustomTools;
import com.lib.gpx.GPX;
import com.lib.kml.ExtKML;
import com.lib.kml.KML;
import com.lib.logger.Logger;
import com.lib.plt.PLT;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Comparator;

@SuppressWarnings({"unused", "UnusedReturnValue"})
public final class TrackTools{
	private static final String 			Tag = "Track_Tools";
	private static String 				file_name;
	private static String 				file_path = null;
	private static int 					timeZone;
	// Holds one of the EXT_ constants below, which selects the extension, header, point format,
	// closing text and speed units.
	private static int					file_extention;
	// Written into the code field of PLT points; make_coord_string resets a value of 1 to 0 after
	// one PLT point has used it.
	private static int					plt_code;
	private static String 				file_prefix;
	// Any other value leaves the file name undated, and 3 also makes start_file_write reopen the
	// most recently modified file.
	private static int					file_change_type; // 1 - by date; 2 - by date and prefix
	// Non-null from class load, so write_in_file posts to this queue unless a caller sets it to
	// null.
	public static Logger.ThreadQueue 	fileQueue = new Logger.ThreadQueue(Tag);

	public static final int EXT_GPX = 0;
	public static final int EXT_KML = 1;
	public static final int EXT_EXKML = 2;
	public static final int EXT_PLT = 3;


	public static int getTimeZone() {
		return timeZone;
	}

	public static void setTimeZone(int timeZone) {
		TrackTools.timeZone = timeZone;
	}

	public static void setFileName(String value){
		TrackTools.file_name = value;
	}
	
	public static void setFilePath(String value){
		TrackTools.file_path = value;
	}

	public static void setFileExtention(int value){
		TrackTools.file_extention = value;
	}
	public static void setFileChangeType(int value){
		TrackTools.file_change_type = value;
	}

	public static void setFilePrefix(String value){
		TrackTools.file_prefix = value;
	}

	public static void setPltCode(int value){
		TrackTools.plt_code = value;
	}


	private TrackTools() {
		
	}
	
	// Must run after the setters, because get_file and the closing logic read them. An empty path
	// is replaced by the external storage root and kept in file_path for later calls, and without
	// write access nothing is created or closed.
	public static void start_file_write() {

        if(file_path == null || file_path.equals("")) {
			file_path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        // check if it possible to create files in directory
        boolean have_access = CustomTools.is_write_access(file_path);

        if(have_access) {

           	// make directory
           	File fl;
           	fl = new File(file_path);
           	if(!fl.exists()) {
        	   if(fl.mkdirs()) {
       			   Logger.i(Tag, "directory was created", true);
       		   } else {
       			   Logger.i(Tag, "directory not created", true);
       		   }
           	}
           	
           	// check for files before write process
            File[] files_list = fl.listFiles(new FileFilterImpl(new String[]{"kml", "gpx", "plt"}, null));

            if (files_list != null) {
                // create file for writing if no one objects was found
                if (files_list.length <= 0) {
                    create_new_file(get_file(), false);
                } else {
                    // The newest file is closed first so that a track left open by an earlier
                    // session ends with its closing text; the type 1/2 branch may then reopen that
                    // same file if it is today's.
                    File last_file = get_last_modified(files_list);
                    check_last_file(last_file);

                    if (file_change_type == 1 || file_change_type == 2) {
                        // Today's file (by date, or by date and prefix) is the same track, even when
                        // another file is newer, so its closing tags are stripped for further
                        // appends. PLT needs no stripping because its points go after the header.
                        File current_file = get_file();
                        if (current_file.exists()) {
                            if (file_extention == EXT_GPX) {
                                remove_end_section(current_file, "</trk>");
                            } else if (file_extention == EXT_KML) {
                                remove_end_section(current_file, "</Folder>\r\n");
                            } else if (file_extention == EXT_EXKML) {
                                remove_end_section(current_file, "</gx:Track>\n");
                            }
                        } else {
                            create_new_file(current_file, false);
                        }
                    } else if (file_change_type == 3) {
                        if (file_extention == EXT_GPX) {
                            remove_end_section(last_file, "</trk>");
                        } else if (file_extention == EXT_KML) {
                            remove_end_section(last_file, "</Folder>\r\n");
                        } else if (file_extention == EXT_EXKML) {
                            remove_end_section(last_file, "</gx:Track>\n");
                        }
                    }
                }
            } else {
                Logger.i(Tag, "files list null", true);
            }
        }else{
        	Logger.i(Tag, "Write error.", true);
        }
    }
		
	// GPX and KML closing text goes through write_in_file, while PLT recounting runs directly on
	// this thread. File.length() is never negative, so the closing runs even when the file is
	// missing, and write then creates that file with its header first.
	public static void stop_file_write(){
		File fl = get_file();
		if(fl.length() >= 0){

			if(file_extention == EXT_GPX){
				
				TrackTools.write_in_file(GPX.get_end_section());
				TrackTools.write_in_file(GPX.get_close_file());
				
			}else if(file_extention == EXT_KML){

				TrackTools.write_in_file(KML.close_section());
				TrackTools.write_in_file(KML.get_close_file());
				
			}else if(file_extention == EXT_EXKML){

				TrackTools.write_in_file(ExtKML.get_close_file());
				
			}else if(file_extention == EXT_PLT){

				PLT.reculc_points_count(fl);
				
			}
		}
	}
	
		    // Returns 1 as soon as the text is queued, so the result does not show whether the
		    // write later succeeded; only the direct path returns write's own 0 or 1.
		    public static int write_in_file(String str) {

		        int out = 0;
		        if (fileQueue != null) { // write thread
					Logger.v(Tag, "Write track part in the Thread.", false);
		            fileQueue.postRunnable(() -> write(str));
		            out = 1;
		        } else // write here
		            out = write(str);

		        return out;
	}

    // Appends str to the file from get_file and returns 1 on a completed append. It returns 0 when
    // the file is still missing, and on IO failure, null failure or running out of memory.
    private static int write(String str) {
	    int out = 0;
		Logger.d(Tag, "Start write file task", false);
		File fl = get_file();

		try {
			if(!fl.exists()){
				// create_new_file calls write for the header, and by then the file exists, so that
				// inner call appends without creating again.
				create_new_file(fl, true);
			}
			if(fl.exists()){
				BufferedWriter buf = new BufferedWriter(new FileWriter(fl, true));
				buf.append(str);
		        buf.close();
				out = 1;
		    }else{
		    	Logger.i(Tag, "file not exists", true);
		    }
		}catch(IOException e){
			Logger.e(Tag, "", e, false);
			Logger.i(Tag, "IOException. Write error.", true);
        }catch(NullPointerException e){
        	Logger.e(Tag, "", e, false);
        	Logger.i(Tag, "NullPointerException. Write error.", true);
        }catch(OutOfMemoryError e){
        	Logger.e(Tag, "", e, false);
        	Logger.i(Tag, "OutOfMemoryError. Write error.", true);
        }

		Logger.d(Tag, "Stop write file task", false);
		return out;
    }



	// Deletes the old file and writes new_str into a new one at the same path, so the file holds
	// only new_str; returns false on IOException.
	public static boolean replace_file(String new_str, String old_file_path) {
		
		File fl = new File(old_file_path);
		try {

			if(fl.exists()){
				fl.delete();
				fl = new File(old_file_path);
			}
			
			BufferedWriter buf = new BufferedWriter(new FileWriter(fl, true));
			buf.append(new_str);
	        buf.close();
	        return true;
	        
		} catch (IOException e) {
			Logger.e(Tag, "", e, true);
			return false;
		}

	}
	

	// Reads the file in one read into a buffer sized to its length and decodes it with the default
	// charset. A failed read throws IOException.
	public static String read_file_as_string(String path) throws IOException{
		BufferedInputStream f = null; 

		// A missing file has length 0, so the buffer is empty and opening the stream throws, which
		// is rethrown as IOException.
		byte[] buffer = new byte[(int) new File(path).length()];
		try { 
			f = new BufferedInputStream(new FileInputStream(path));
		    f.read(buffer); 
		} catch (Exception e) { 
			Logger.e(Tag, "Out of memory", e, true);
			throw new IOException(e);
		} finally {
		    if (f != null) try { f.close(); } catch (IOException ignored) { } 
		} 

        return new String(buffer);
		
	}
	
	
	
	
	//Helping functions////////////////////////////////////////////////////////////////////////////
	
	
    // create new track file for writing
    private static void create_new_file(File fl, boolean check_prev) {

    	// Closing the newest earlier track before the new file exists means, for example, that
    	// when a dated name changes at midnight, the previous day's file gets its closing text.
    	if(check_prev && file_path != null){
    		// verify last file before set new
            File[] files_list;
           	File check_path = new File(file_path);
           	files_list = check_path.listFiles(new FileFilterImpl(new String[]{"kml", "gpx", "plt"}, null));

            if (files_list != null && files_list.length > 0) {
            	File last_file = get_last_modified(files_list);
	            try {
	            	check_last_file (last_file);
	            } catch (NullPointerException e) {
    				Logger.e(Tag, "", e, true);
	            }
    		}
    	}

        boolean create = true;
    	
    	if(fl.exists()){
    		create = false;
	    }

    	if ( create ) {
    		try {
    			create = fl.createNewFile();
    		} catch (IOException e) {
    			Logger.w(Tag, "", e, true);
    			create = false;
    		}
            // The header is written by a direct call, so within one write task it lands before the
            // text that caused the file to be created.
            if ( create ) {
            	
            	Logger.i(Tag, "New track file was created. Path - "+fl.getPath(), true);
            	
        		if(file_extention == EXT_GPX){
    				TrackTools.write(GPX.get_gps_start_section());			
    			}else if(file_extention == EXT_KML){
    				TrackTools.write(KML.get_gps_start_section());
    				TrackTools.write(KML.open_section());
    			}else if(file_extention == EXT_EXKML){
    				TrackTools.write(ExtKML.get_gps_start_section());
    			}else if(file_extention == EXT_PLT){
    				TrackTools.write(PLT.get_gps_start_section());
    			}
            }else{
            	Logger.i(Tag, "New track file was not created. Path - "+fl.getPath(), true);
            }
    	}

    }

	
	// Builds path/date part + name.extension, e.g. type 2 with date D, prefix car, name trip and
	// GPX gives path/D_car_trip.gpx, while other types give path/trip.gpx. As side effects it sets
	// file_name to "default" when empty and creates a missing directory.
	private static File get_file(){
		
		// create default file name
		File out;
		String date = "";
		
		if(file_change_type == 1){
			
			date = CustomTools.get_current_date("",0) + "_";
			
		}else if(file_change_type == 2){
		
			
			date = CustomTools.get_current_date("",0) + "_" + file_prefix + "_";

			
		}

		
		if(TrackTools.file_name == null || TrackTools.file_name.equals("")){
			TrackTools.file_name = "default";
		}
		
		if(TrackTools.file_path != null && !TrackTools.file_path.equals("")){
			File fl = new File(file_path);
			if(!fl.exists()) {
				if(fl.mkdirs()) {
					Logger.i(Tag, "directory was created", true);
				} else {
					Logger.i(Tag, "directory not created", true);
				}
			}
			out = new File(file_path + "/" + date + file_name + "." + get_extention());
		}else{
			out = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + date + file_name + "." + get_extention());
		}
		
		return out;
	}
	
	// Extended KML shares the kml extension, and an unknown format yields an empty extension, so
	// the name ends in a bare dot.
	private static String get_extention(){
		String out = "";
		
		if(file_extention == EXT_GPX){
			out = "gpx";
		}else if(file_extention == EXT_KML){
			out = "kml";
		}else if(file_extention == EXT_EXKML){
			out = "kml";
		}else if(file_extention == EXT_PLT){
			out = "plt";
		}
		
		return out;
	}
	
	// Picks the file's own format from its name suffix, and splits KML by whether the content
	// contains <gx:Track>. An empty or unreadable KML file, or any other suffix, leaves extent at
	// -1 and the file untouched; text formats get their closing only when the marker string is
	// absent.
	private static void check_last_file(File last_file){

		// 0 - gpx, 1 - kml, 2 - extended kml, 3 - plt
		int extent = -1;

		
		if(last_file.getName().toLowerCase().endsWith("gpx")){
			extent = EXT_GPX;
		}else if (last_file.getName().toLowerCase().endsWith("kml")){
			
			// check what type kml
			//check at gx_track
			String str = "";
			try {
				str = TrackTools.read_file_as_string(last_file.getPath());
			} catch (IOException e) {
				Logger.e("remove_end_section", "", e, false);
			}
			if(str.length() > 0){
				int pos3 = str.indexOf("<gx:Track>");
				if(pos3 < 0){
					// this is not Google extended track
					extent = EXT_KML;
				}else{
					// this is Google extended track
					extent = EXT_EXKML;
				}
			}
				
		}else if ( last_file.getName().toLowerCase().endsWith("plt") ) {
			extent = EXT_PLT;
		}

		
		if( extent == EXT_GPX ){
			
			add_end_section(last_file, "</gpx>", GPX.get_end_section() + GPX.get_close_file());
			
		} else if( extent == EXT_KML ) {
			
			add_end_section(last_file, "</coordinates>\r\n", KML.close_section() + KML.get_close_file());
			
		} else if( extent == EXT_EXKML ) {
			
			add_end_section(last_file, "</gx:Track>\n", ExtKML.get_close_file());
			
		} else if( extent == EXT_PLT ) {

			PLT.reculc_points_count(last_file);
			
		}
		
		
	}
		
	// Sorts the given array in place, oldest first, and returns the last entry. Arrays.sort is
	// stable for objects, so among equal times the file listed last wins; an empty array throws
	// ArrayIndexOutOfBoundsException.
	private static File get_last_modified(File[] files) {
	    Arrays.sort( files, new Comparator() {
	        public int compare( Object file1, Object file2 ) {
	            return (((File) file1).lastModified() > ((File)file2).lastModified()) ? 1
	                : (((File) file1).lastModified() < ((File)file2).lastModified()) ? -1 : 0;
	        }
	    });
	    
	    return files[files.length - 1];
	}

		

	// Accepts one Location or two Doubles (latitude, longitude). Any other shape, or a point with
	// latitude or longitude exactly 0, returns an empty string. The two-Double form sends
	// altitude, speed, bearing and the accuracy field as 0.0.
	public static String make_coord_string(int pause, Object... data){
		
		double lat = 0, lon = 0;
		Location location = null;
		String alt = "0.0", spd = "0.0", ang = "0.0", sat = "0.0";
 
		if(data.length == 1){
			if (data[0] instanceof Location){
				location =  (Location)data[0];
			}
		}else if(data.length == 2){

			if (data[0] instanceof Double){
				lat =  (Double)data[0];
			}
			if (data[1] instanceof Double){
				lon =  (Double)data[1];
			}
		}

		if(location != null){
			lat = location.getLatitude();
			lon = location.getLongitude();
			alt = String.valueOf(location.getAltitude());
			ang = String.valueOf(location.getBearing());

			double tmp_value;
			// GPX keeps m/s and the other formats get km/h, e.g. 10 m/s becomes 36.0.
			// RoundingMode.UP then rounds away from zero to three decimals.
			if(file_extention != EXT_GPX){
				tmp_value = location.getSpeed() * 3.6; // convert meters per second into kilometers per hour
			}else{
				tmp_value = location.getSpeed();
			}
			BigDecimal bd = new BigDecimal(tmp_value);
			bd = bd.setScale(3, RoundingMode.UP);
			spd = String.valueOf(bd.doubleValue());

			
			// Accuracy divided by 8, rounded up to two decimals, is passed as the sat value; e.g.
			// accuracy 5 gives 0.625, stored as 0.63.
			tmp_value = location.getAccuracy()/8.0;
			bd = new BigDecimal(tmp_value);
			bd = bd.setScale(2, RoundingMode.UP);
			sat = String.valueOf(bd.doubleValue());
		}
		
	
		String tmp_out = "";
		String out = "";
		if(lat != 0 && lon != 0){
			
			if(file_extention == EXT_GPX){
				
				tmp_out = GPX.get_coords_section(
								String.valueOf(lat), 
								String.valueOf(lon), 
								alt, 
								spd, 
								ang, 
								String.valueOf(pause), 
								sat, 
								timeZone  );
				
			}else if(file_extention == EXT_KML){
				
				tmp_out = KML.get_coords_section( 
								String.valueOf(lat), 
								String.valueOf(lon), 
								alt  );
				
			}else if(file_extention == EXT_EXKML){
				
				tmp_out = ExtKML.get_coords_section(
								String.valueOf(lat), 
								String.valueOf(lon), 
								alt, 
								timeZone  );
								
			}else if(file_extention == EXT_PLT){
				
				tmp_out = PLT.get_coords_section(
										String.valueOf(lat), 
										String.valueOf(lon), 
										alt, 
										String.valueOf(plt_code),
										timeZone	);
				// Code 1 goes onto exactly one PLT point and is then cleared; a point skipped for
				// zero coordinates does not clear it.
				if(plt_code == 1)
					plt_code = 0;
			}
			
			out = tmp_out;
		}
		
		return out;
	}
	
	
	// Reads the whole file and, only when endstr does not occur in it, appends endtext and
	// rewrites the file; an empty or unreadable file is left alone.
	public static void add_end_section(File fl, String endstr, String endtext) {

		String str = "";
		try {
			str = TrackTools.read_file_as_string(fl.getPath());
		} catch (IOException e) {
			Logger.e("add_end_section", "", e, false);
		}

		if(str.length() > 0){
			
			int pos3 = str.indexOf(endstr);
			if(pos3 < 0){
				str = str + endtext;
				// replace file string
				TrackTools.replace_file(str, fl.getAbsolutePath());
			}
			
		}
	}
	
	// Cuts the file at the first endstr and appends a fresh opening chosen by the current
	// file_extention: the GPX begin section, the KML open section, or nothing. An empty file, or a
	// marker that is missing or at index 0, leaves it unchanged.
	public static void remove_end_section(File fl, String endstr){
		
		String rep = "";
		String str = "";
		try {
			str = TrackTools.read_file_as_string(fl.getPath());
		} catch (IOException e) {
			Logger.e("remove_end_section", "", e, false);
		}
		if(str.length() > 0){
			
			if(file_extention == EXT_GPX){
				rep = GPX.get_begin_section();
			}else if(file_extention == EXT_KML){
				rep = KML.open_section();
			}
			
			int pos1 = str.indexOf(endstr);
			if(pos1 > 0){
				str = str.substring(0, pos1) + rep;
				// replace file string
				TrackTools.replace_file(str, fl.getAbsolutePath());
			}
			
		}
		
	}
}
