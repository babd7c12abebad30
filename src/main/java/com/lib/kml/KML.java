/*
 * Builds KML track text from string fragments, and checks and repairs a saved KML track file. The
 * fragments nest in one order: get_gps_start_section opens the document and two Folders,
 * open_section opens a Placemark down to <coordinates>, get_coords_section adds one point per
 * line, close_section closes back through the Placemark, and get_close_file closes the Folders and
 * the kml root. CheckFileCorrectness reads the whole file and walks each <coordinates> block.
 * Where a block is left open, it inserts the missing closing tags and writes the result back to
 * the same file.
 */
package com.lib.kml;

import com.lib.logger.Logger;
import com.lib.tracktools.TrackTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class KML {


            /**
             * Returns false when the file is empty, cannot be read, a repair cannot be written, or every
             * coordinates block was counted as bad; otherwise true, after any repairs have been written
             * to f.
             */
            public static boolean CheckFileCorrectness(File f){
                boolean Checked = false;
                String DataStr="";
                    try {
                        DataStr = TrackTools.read_file_as_string(f.getPath());
                    } catch (IOException e) {

                        Logger.e("CheckFileCorrectness","",e,false);

                    }
        // A failed read is only logged. DataStr stays empty, so the method returns false, just as
        // it does for an empty file.
        if(DataStr.length()<=0){Checked=false;}else{Checked=true;}
        if(Checked){
            String start_c="<coordinates>";
            String end_c = "</coordinates>";
            String end_L = "</LineString>";
            String end_M = "</MultiGeometry>";
            String start_P = "<Placemark>";
            String end_P = "</Placemark>";
            String end_F = "</Folder>";
            String end_D = "</Document>";



            int index_start = 0;
            int index_end=0;
            int occurance_c = 0;
            int occurance_bAdClose = 0;
            boolean  IntactSyntax = true;

            while((index_start =  DataStr.indexOf(start_c,index_start) ) != -1) {
                occurance_c++;
                // content starts right after the tag; further searches begin one char before it
                int index_content = index_start + start_c.length();
                index_start = index_content - 1;
                index_end = DataStr.indexOf(end_c,index_start);

                int index_Start_c_temp = 0;
                // Only a following <coordinates> can mark this block as broken. With none left,
                // IntactSyntax keeps its true value, and a missing close is handled below as the
                // final, truncated block.
                index_Start_c_temp = DataStr.indexOf(start_c,index_start);
                 if(index_Start_c_temp != -1){
                    if(index_end < index_Start_c_temp ){
                        if(index_end != -1) {
                            IntactSyntax = true;
                        }else{
                            IntactSyntax = false;
                        }
                    }else{
                        IntactSyntax = false;
                    }
                }
            if( (index_end==-1) || IntactSyntax==false ){

                if(IntactSyntax==false)
                {
                    // the next <coordinates> opens before this one is closed: close it before the next <Placemark>
                    int index_P_start_temp = DataStr.indexOf(start_P,index_start);
                    String tempStr = DataStr.substring(index_content,index_P_start_temp);
                    // Example: for "<coordinates>1,2,3\n<Placemark>", tempStr is "1,2,3\n" (length
                    // 6). The prefix ends after "3", and the suffix resumes at <Placemark>. The
                    // closing tags therefore replace the "\n" just before <Placemark>. With an
                    // empty tempStr, the prefix ends at index_content and nothing is removed.
                    DataStr = DataStr.substring(0,(tempStr.length()==0 ? 1 : tempStr.length())+index_start)
                            + end_c + '\n' + end_L + '\n' + end_M + '\n' + end_P + '\n'
                            + DataStr.substring(tempStr.length()+index_start+1);

                    // The rewritten text replaces the whole file, and DataStr keeps it. The loop
                    // then searches on in the repaired text, so later repairs build on this one.
                    try (FileOutputStream fos = new FileOutputStream(f, false)) {
                        fos.write(DataStr.getBytes());
                    } catch (IOException e) {
                        return false;
                    }


                    if( "".equals(tempStr) || CheckonSpace(tempStr)==false ) {
                    occurance_bAdClose = occurance_bAdClose + 1;}
                    IntactSyntax = true;
                    continue;
                }

                // the last <coordinates> is never closed
                int index_F_end_temp = DataStr.indexOf(end_F,index_start);
                String tempStr;
                if(index_F_end_temp == -1){
                    tempStr = DataStr.substring(index_content);
                }else{
                    tempStr = DataStr.substring(index_content,index_F_end_temp);
                }
                if(!"".equals(tempStr) && CheckonSpace(tempStr)){
                    String closedStr;
                    boolean append;
                    if(index_F_end_temp == -1){
                        // truncated file: append the missing closing tags
                        closedStr = close_section() + get_close_file();
                        append = true;
                    }else{
                        // Same splice as the repair above, with </Folder> in place of <Placemark>.
                        // The result goes only to the file, not to DataStr; no later block exists,
                        // so the loop ends.
                        closedStr = DataStr.substring(0,(tempStr.length()==0 ? 1 : tempStr.length())+index_start)
                                + end_c + '\n' + end_L + '\n' + end_M + '\n' + end_P + '\n'
                                + DataStr.substring(tempStr.length()+index_start+1);
                        append = false;
                    }
                    // With append true, only the closing tags are added to the end of the file.
                    // With append false, closedStr overwrites the file.
                    try (FileOutputStream fos = new FileOutputStream(f, append)) {
                        fos.write(closedStr.getBytes());
                    } catch (IOException e) {
                        return false;
                    }
                    continue;
                }
            }else{
                // A block such as "<coordinates></coordinates>", or one holding only spaces and
                // line breaks, falls through here and is counted as bad.
                if(index_content != index_end){
                    String tempStr = DataStr.substring(index_content,index_end);
                    if(!"".equals(tempStr) && CheckonSpace(tempStr)){
                        continue;
                    }
                }
            }
                occurance_bAdClose = occurance_bAdClose + 1;

                    }
            // Also true when the file has no <coordinates> at all, since both counts stay 0.
            if(occurance_c == occurance_bAdClose){
                return false;
            }

                    }
                return Checked;
            }


            /**
             * Returns true as soon as S holds a character other than a space, \n or \r, so true
             * means the string is not blank. A tab counts as content, and an empty string gives
             * false.
             */
            public static boolean CheckonSpace(String S){
                    boolean result = false;
                    for(int i = 0;i < S.length(); i++) {
                        if(S.charAt(i)!=' ' && S.charAt(i)!='\n' && S.charAt(i)!='\r' ){
                            result = true;
                            break;
                        }
                    }
                    return result;

            }



    /**
     * Leaves the kml root and both Folders open; get_close_file closes all three.
     */
    public static String get_gps_start_section(){
        return
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
                        "<kml xmlns=\"http://www.opengis.net/kml/2.2\">\r\n" +
                        "<Folder>\r\n" +
                        "<name>LGT</name>\r\n" +
                        "<Folder>\r\n" +
                        "<name>Tracks</name>\r\n" +
                        "<description>routes.example</description>\r\n" ;
    }
    public static String get_close_file(){
        return "</Folder>\r\n" +
                "</Folder>\r\n" +
                "</kml>\r\n";
    }

    public static String close_section(){
        return "</coordinates>\r\n" +
                "</LineString>\r\n" +
                "</MultiGeometry>\r\n" +
                "</Placemark>\r\n"
                ;
    }
    public static String open_section(){

        return "<Placemark>\r\n" +
                "<name>Tracklogs</name>\r\n" +
                "<Style>\r\n" +
                "<LineStyle>\r\n" +
                "<color>FF0000FF</color>\r\n" +
                "<width>2</width>\r\n" +
                "</LineStyle>\r\n" +
                "</Style>\r\n" +
                "<MultiGeometry>\r\n" +
                "<LineString>\r\n" +
                "<coordinates>\r\n"
                ;
    }

    /**
     * Emits longitude first, then latitude and altitude, which is the order KML coordinates use.
     * The values are joined as given, with no checks.
     */
    public static String get_coords_section(String latitude,String longitude,String altitude){
        return longitude + ","  + latitude+ "," + altitude + "\r\n";
    }


}
