/*
 * Drives TrackTools' track writer through its static settings and its background fileQueue. Each
 * test points the writer at a fresh temporary folder and sets name, change type and format, then
 * writes coordinate strings and reads the file back. Writes go through the queue, so the tests
 * post a marker task and wait for it before reading. The cases cover the text of each format,
 * reopening today's file in the date modes, header creation on the first write, and read errors.
 */
package com.lib.tracktools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;

import com.lib.customtools.CustomTools;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrackToolsTest {

    /**
     * The rule gives each test a new root, and newFolder gives each writeTrack call its own
     * directory, so listFiles sees only that call's file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Writes a track of two points in the format and returns the closed file's text. */
    private String writeTrack(int format) throws Exception {
        File dir = folder.newFolder();
        TrackTools.setFilePath(dir.getPath());
        TrackTools.setFileName("track");
        // Change type 0 is the mode in which the file is named just track plus the extension, as
        // newFileGetsHeaderBeforeFirstPoint expects.
        TrackTools.setFileChangeType(0);
        TrackTools.setFileExtention(format);
        TrackTools.start_file_write();
        TrackTools.write_in_file(TrackTools.make_coord_string(5, point(55.75, 37.61)));
        TrackTools.write_in_file(TrackTools.make_coord_string(5, point(55.76, 37.62)));
        // Draining after the points and again after stop_file_write waits for what each step
        // queued, so the file is read only once its closing tags are written.
        drainQueue();
        TrackTools.stop_file_write();
        drainQueue();
        File[] files = dir.listFiles();
        // Exactly one file is expected, which is why each format needs its own folder.
        assertEquals(1, files.length);
        return TrackTools.read_file_as_string(files[0].getPath());
    }

    /**
     * Relies on fileQueue running tasks in posting order: when this marker's countDown runs, every
     * write posted before it has finished. The 5-second await fails the test instead of letting it
     * hang.
     */
    private static void drainQueue() throws InterruptedException {
        CountDownLatch written = new CountDownLatch(1);
        TrackTools.fileQueue.postRunnable(written::countDown);
        assertTrue(written.await(5, TimeUnit.SECONDS));
    }

    private static Location point(double lat, double lon) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        // This altitude is the 150.0 that appears in the extended KML coordinate.
        location.setAltitude(150);
        location.setSpeed(2.5f);
        return location;
    }

    @Test
    public void eachFormatIsWrittenAndClosed() throws Exception {
        String gpx = writeTrack(TrackTools.EXT_GPX);
        assertTrue(gpx.contains("<trkpt lat=\"55.75\" lon=\"37.61\">"));
        assertTrue(gpx.contains("<trkpt lat=\"55.76\" lon=\"37.62\">"));
        assertTrue(gpx.trim().endsWith("</gpx>"));

        String kml = writeTrack(TrackTools.EXT_KML);
        // KML puts longitude before latitude, hence 37.61,55.75.
        assertTrue(kml.contains("37.61,55.75"));
        assertTrue(kml.trim().endsWith("</kml>"));

        String extKml = writeTrack(TrackTools.EXT_EXKML);
        assertTrue(extKml.contains("<gx:Track>"));
        assertTrue(extKml.contains("<gx:coord>37.62 55.76 150.0</gx:coord>"));
        assertTrue(extKml.trim().endsWith("</kml>"));

        String plt = writeTrack(TrackTools.EXT_PLT);
        // PLT lines end in CRLF. Index 5 is expected to hold the point count 2, and each following
        // line holds one point with latitude first.
        String[] lines = plt.split("\r\n");
        assertEquals("2", lines[5]);
        assertTrue(lines[6].startsWith("55.75,37.61,"));
        assertTrue(lines[7].startsWith("55.76,37.62,"));
    }

    @Test
    public void dateModesContinueTodaysFile() throws Exception {
        File dir = folder.newFolder();
        TrackTools.setFilePath(dir.getPath());
        TrackTools.setFileName("track");
        TrackTools.setFileExtention(TrackTools.EXT_GPX);
        // The date text the writer puts in front of _track.gpx in the date modes.
        String today = CustomTools.get_current_date("", 0);
        // by date: an earlier day's file is the newest, so today's file is started
        Files.write(new File(dir, "20000101_track.gpx").toPath(), "<gpx>".getBytes());
        TrackTools.setFileChangeType(1);
        TrackTools.start_file_write();
        drainQueue();
        assertTrue(TrackTools.read_file_as_string(dir + "/" + today + "_track.gpx").startsWith("<?xml"));
        // by date: today's closed file is reopened though another file is newer
        Files.write(new File(dir, today + "_track.gpx").toPath(), "<gpx>\r\n<trkseg>\r\n</trkseg>\r\n</trk>\r\n</gpx>".getBytes());
        // Setting the old file's time a minute into the future makes it the newest, so the writer
        // must pick today's file by its name, not by modification time.
        new File(dir, "20000101_track.gpx").setLastModified(System.currentTimeMillis() + 60000);
        TrackTools.start_file_write();
        assertFalse(TrackTools.read_file_as_string(dir + "/" + today + "_track.gpx").contains("</gpx>"));

        // by date and prefix: today's closed file is reopened though another file is newer
        File current = new File(dir, today + "_p_track.gpx");
        Files.write(current.toPath(), "<gpx>\r\n<trkseg>\r\n</trkseg>\r\n</trk>\r\n</gpx>".getBytes());
        File other = new File(dir, "other.gpx");
        Files.write(other.toPath(), "</gpx>".getBytes());
        other.setLastModified(System.currentTimeMillis() + 60000);
        TrackTools.setFilePrefix("p");
        // Change type 2 puts the prefix between the date and the name, giving <date>_p_track.gpx.
        TrackTools.setFileChangeType(2);
        TrackTools.start_file_write();
        assertFalse(TrackTools.read_file_as_string(current.getPath()).contains("</gpx>"));
    }

    @Test
    public void newFileGetsHeaderBeforeFirstPoint() throws Exception {
        File dir = folder.newFolder();
        TrackTools.setFilePath(dir.getPath());
        TrackTools.setFileName("track");
        TrackTools.setFileChangeType(0);
        TrackTools.setFileExtention(TrackTools.EXT_GPX);
        // No start_file_write here: the first queued write must itself create the file and put the
        // XML header before the point.
        TrackTools.write_in_file(TrackTools.make_coord_string(5, point(55.75, 37.61)));
        drainQueue();
        assertTrue(TrackTools.read_file_as_string(dir + "/track.gpx").startsWith("<?xml"));
    }

    @Test
    public void failedReadThrows() {
        // The root is a directory, so reading it as a file must raise an IOException rather than
        // return empty text.
        assertThrows(IOException.class, () -> TrackTools.read_file_as_string(folder.getRoot().getPath()));
    }
}
