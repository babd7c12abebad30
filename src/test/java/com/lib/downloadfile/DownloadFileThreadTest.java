/*
 * Runs DownloadFileThread against a local HTTP server and a document tree from TreeProvider, then
 * reads the status the thread hands to its delegate. The server serves a fixed 300 KiB body only
 * at /files/rtt.apk, so other paths fail. Target folders under the app_folder path "/storage/app"
 * are written to the matching subfolder of the granted tree. The tests expect status 1 for a
 * fetched or kept file, 4 for a failure and 3 after a cancel.
 */
package com.lib.downloadfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Activity;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import com.lib.customtools.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadFileThreadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final byte[] body = new byte[300 * 1024];
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Bytes cycle through 0 to 255, so a chunk written at the wrong offset changes the file.
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, read back later through getAddress.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A context matches by path prefix, so /files/missing.apk gets the server's 404.
        server.createContext("/files/rtt.apk", exchange -> {
            // Declaring the exact length sends a fixed-length body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void fetchesFileIntoAppFolderTree() throws Exception {
        File tree = folder.newFolder();
        Uri treeUri = TreeProvider.register(tree);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With app_folder "/storage/app", the target "/storage/app/Updates" resolves to Updates
        // inside the granted tree, as the final read checks.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("app_folder", "/storage/app")
                .putString("app_folder_tree", treeUri.toString()).commit();

        ArrayList<DownloadParam> urls = new ArrayList<>();
        urls.add(new DownloadParam("http://localhost:" + server.getAddress().getPort() + "/files/rtt.apk", "/storage/app/Updates"));
        DownloadFileThread thread = new DownloadFileThread(activity, urls, "Update", activity, true, 2);
        AtomicInteger status = new AtomicInteger();
        thread.delegate = status::set;
        thread.start();
        // Waits up to ten seconds, then runs work left on the main looper before the status is
        // read.
        thread.join(10000);
        ShadowLooper.idleMainLooper();

        assertEquals(1, status.get());
        assertArrayEquals(body, Files.readAllBytes(new File(tree, "Updates/rtt.apk").toPath()));
    }

    private Activity activity;
    private File tree;

    /** Opens an activity with a fresh folder granted as the app folder "/storage/app". */
    private void grantTree() throws Exception {
        tree = folder.newFolder();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("app_folder", "/storage/app")
                .putString("app_folder_tree", TreeProvider.register(tree).toString()).commit();
    }

    /** The server's file of that name, once for each folder. */
    private ArrayList<DownloadParam> urls(String name, String... folders) {
        ArrayList<DownloadParam> urls = new ArrayList<>();
        for (String f : folders) {
            urls.add(new DownloadParam("http://localhost:" + server.getAddress().getPort() + "/files/" + name, f));
        }
        return urls;
    }

    /** Runs the thread and returns the status its delegate was given. */
    private static int run(DownloadFileThread thread) throws Exception {
        AtomicInteger status = new AtomicInteger();
        thread.delegate = status::set;
        thread.start();
        thread.join(10000);
        ShadowLooper.idleMainLooper();
        return status.get();
    }

    @Test
    public void failedUrlsAreReportedAsFail() throws Exception {
        // This activity has no app_folder_tree preference, so there is nowhere to write.
        Activity ungranted = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(4, run(new DownloadFileThread(ungranted, urls("rtt.apk", "/storage/app/Updates"), "", ungranted, false, 2)));
        grantTree();
        assertEquals(4, run(new DownloadFileThread(activity, urls("missing.apk", "/storage/app/Updates"), "", activity, false, 2)));
    }

    @Test
    public void ignoreKeepsExistingFile() throws Exception {
        grantTree();
        File file = new File(tree, "Updates/rtt.apk");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "old".getBytes());
        // With final argument 1 the existing target is kept, yet the status is still 1.
        assertEquals(1, run(new DownloadFileThread(activity, urls("rtt.apk", "/storage/app/Updates"), "", activity, false, 1)));
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void cancelSkipsRemainingUrls() throws Exception {
        grantTree();
        DownloadFileThread thread = new DownloadFileThread(activity, urls("rtt.apk", "/storage/app/A", "/storage/app/B"), "Update", activity, true, 2);
        // The thread's progress dialog exists once the thread is built; cancelling before start
        // must skip both URLs and leave the tree without even the A and B folders.
        ShadowDialog.getLatestDialog().findViewById(R.id.progress_cancel).performClick();
        assertEquals(3, run(thread));
        assertEquals(0, tree.list().length);
    }
}
