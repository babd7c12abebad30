package com.lib.downloadfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Activity;
import android.net.Uri;

import androidx.preference.PreferenceManager;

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
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) i;
        }
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/files/rtt.apk", exchange -> {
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
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("app_folder", "/storage/app")
                .putString("app_folder_tree", treeUri.toString()).commit();

        ArrayList<DownloadParam> urls = new ArrayList<>();
        urls.add(new DownloadParam("http://localhost:" + server.getAddress().getPort() + "/files/rtt.apk", "/storage/app/Updates"));
        DownloadFileThread thread = new DownloadFileThread(activity, urls, "Update", activity, true, 2);
        AtomicInteger status = new AtomicInteger();
        thread.delegate = status::set;
        thread.start();
        thread.join(10000);
        ShadowLooper.idleMainLooper();

        assertEquals(1, status.get());
        assertArrayEquals(body, Files.readAllBytes(new File(tree, "Updates/rtt.apk").toPath()));
    }
}
