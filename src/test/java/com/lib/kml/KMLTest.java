package com.lib.kml;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The parse after the check fails the test with an exception if the file left on disk is still not
 * well-formed XML.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KMLTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Checks a file of the text and parses the repaired file as XML. */
    private void assertRepaired(String text) throws Exception {
        File f = folder.newFile();
        Files.write(f.toPath(), text.getBytes());
        assertTrue(KML.CheckFileCorrectness(f));
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
    }

    @Test
    public void openCoordinatesBlocksAreRepaired() throws Exception {
        // head ends inside an open Placemark with one point and no close_section, so both files
        // below need repairing before they parse.
        String head = KML.get_gps_start_section() + KML.open_section() + KML.get_coords_section("55.75", "37.61", "150");
        // a block left open before the next Placemark
        assertRepaired(head + KML.open_section() + KML.get_coords_section("55.76", "37.62", "150")
                + KML.close_section() + KML.get_close_file());
        // a file cut off inside its last block
        assertRepaired(head);
    }
}
