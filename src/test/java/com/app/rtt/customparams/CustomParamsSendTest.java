/*
 * Checks that custom parameters queued before a one-time fix travel in field 16 of the next MAIN
 * packet that the stub tracking server receives. After that packet the queue is empty, so the
 * following packet carries an empty field 16.
 */
package com.app.rtt.customparams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.app.realtimetracker.App_Application;
import com.app.rtt.senddata.SendSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.TrackingServer;
import stubs.TrackingServer.Protocol;

@RunWith(RobolectricTestRunner.class)
public class CustomParamsSendTest {

    @Test
    public void queuedParamsGoOutWithTheNextPacketOnce() throws Exception {
        App_Application app = (App_Application) RuntimeEnvironment.getApplication();
        // Starts the stub tracking server; the `finally` block stops it even when an assert fails.
        TrackingServer server = SendSetup.start(app);
        try {
            CustomParams.saveCustomParam("fuel", "40", "l");
            CustomParams.saveCustomParam("door", "1", "on");
            CustomParams.createParamsPacket(app, 0); // tracker off: a one-time request takes them
            SendSetup.answerOneTimeRequest(app, 55.75, 37.61);
            assertTrue(server.waitForPoints(Protocol.MAIN, 1, 30_000));
            // Each entry is name#unit#value, joined by "|" in save order.
            assertEquals("fuel#l#40|door#on#1", server.getPoints(Protocol.MAIN).get(0).fields[16]);
            // Sending the packet has removed the queued params.
            assertEquals(0, CustomParams.getParamsCount());

            CustomParams.createParamsPacket(app, 0);
            SendSetup.answerOneTimeRequest(app, 55.76, 37.61);
            assertTrue(server.waitForPoints(Protocol.MAIN, 2, 30_000));
            List<TrackingServer.Point> points = server.getPoints(Protocol.MAIN);
            // The field is present but empty when nothing was queued.
            assertEquals("", points.get(1).fields[16]);
        } finally {
            SendSetup.stop(server);
        }
    }
}
