package com.app.rtt.settings;

import android.app.Activity;
import android.app.AlertDialog;

import com.app.realtimetracker.R;
import com.lgt.updater.CheckVersionThread;
import com.lib.customtools.CustomTools;
import com.lib.downloadfile.DownloadFileThread;
import com.lib.downloadfile.DownloadParam;

import org.json.JSONObject;

import java.util.ArrayList;

/** The on-demand update check of the update settings screen. */
public class SmsUtils {
    private static final int FILE_REWRITE = 2;
    private static final int DOWNLOAD_STATUS_OK = 1;

    /**
     * Asks the update server for a build of hostPackage newer than versionCode and shows the result:
     * a question "download?" (or, with autoUpdate, the download at once into appFolder), or when
     * showResult is set also a toast for "no update" and for an unreachable server.
     */
    public static void updatePO(Activity activity, int versionCode, boolean showResult, String appFolder, boolean autoUpdate, String hostPackage) {
        // The update request runs on a new thread to keep the network call off the UI thread. Its
        // result is handled back on the UI thread.
        new Thread(() -> {
            JSONObject result = CheckVersionThread.requestUpdate(activity, hostPackage, versionCode);
            activity.runOnUiThread(() -> {
                // The activity may have been closed while the request ran. In that case no toast
                // or dialog is shown.
                if (activity.isFinishing()) return;
                // A null result is treated as an unreachable server.
                if (result == null) {
                    if (showResult) CustomTools.ShowToast(activity, activity.getString(R.string.update_check_failed));
                    return;
                }
                // Every result code other than RESULT_NEW_BUILD counts as no update.
                if (result.optInt("result") != CheckVersionThread.RESULT_NEW_BUILD) {
                    if (showResult) CustomTools.ShowToast(activity, activity.getString(R.string.update_no_update));
                    return;
                }
                String url = result.optString("url");
                if (autoUpdate) {
                    download(activity, url, appFolder);
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.update_new_version_title, result.optString("name")))
                        .setMessage(activity.getString(R.string.update_download_question, result.optString("name"), result.optString("notes")))
                        .setPositiveButton(R.string.update_download, (dialog, which) -> download(activity, url, appFolder))
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            });
        }).start();
    }

    // Runs on the UI thread, since DownloadFileThread builds its progress dialog in the constructor.
    private static void download(Activity activity, String url, String folder) {
        ArrayList<DownloadParam> urls = new ArrayList<>();
        urls.add(new DownloadParam(url, folder));
        DownloadFileThread download = new DownloadFileThread(activity, urls, activity.getString(R.string.update_downloading), activity, true, FILE_REWRITE);
        download.delegate = status -> {
            // The last path segment is the file name looked for on disk; for example, "a/b/c.apk"
            // gives "c.apk".
            String fileName = url.substring(url.lastIndexOf('/') + 1);
            // Success requires both the OK status and the file being found in folder.
            boolean ok = status == DOWNLOAD_STATUS_OK && CheckVersionThread.isDownloaded(activity, folder, fileName);
            CustomTools.ShowToast(activity, ok ? activity.getString(R.string.update_downloaded_text, folder)
                    : activity.getString(R.string.update_download_failed));
        };
        download.start();
    }
}
