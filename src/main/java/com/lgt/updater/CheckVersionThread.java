package com.lgt.updater;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;

import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.downloadfile.DownloadFileThread;
import com.lib.downloadfile.DownloadParam;
import com.lib.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Asks the update server (POST package, version to /update.php) for a build of the host package
 * newer than versionCode; downloads it into the app folder when autoUpdate is set, and posts a
 * notification when notify is set.
 */
public class CheckVersionThread extends Thread {
    private static final String Tag = "CheckVersionThread";
    private static final String UPDATE_PATH = "/update.php";
    public static final int RESULT_NEW_BUILD = 1000;
    private static final int NOTIFICATION_ID = 3398;
    private static final long RETRY_PAUSE = 5000;

    private final Context context;
    private final int versionCode;
    private final int attempts;
    private final boolean notify;
    private final String appFolder;
    private final boolean autoUpdate;
    private final int doIfExist;
    /**
     * Stays "" unless setParams is called before start().
     */
    private String hostPackage = "";

    /**
     * attempts: how many times the server is asked before giving up (at least once);
     * notify: tell the user about a newer build with a notification (otherwise only logged);
     * doIfExist: passed to DownloadFileThread for a file already in the folder (0 default, 1 ignore, 2 rewrite).
     */
    public CheckVersionThread(Context context, int versionCode, int attempts, boolean notify, String appFolder, boolean autoUpdate, int doIfExist) {
        this.context = context;
        this.versionCode = versionCode;
        this.attempts = attempts;
        this.notify = notify;
        // A null folder becomes "", which turns off downloading.
        this.appFolder = appFolder != null ? appFolder : "";
        this.autoUpdate = autoUpdate;
        this.doIfExist = doIfExist;
    }

    public void setParams(String hostPackage) {
        this.hostPackage = hostPackage;
    }

    @Override
    public void run() {
        JSONObject reply = null;
        // The server is asked at least once, even when attempts is 0 or less. The loop stops at
        // the first parsed reply. Example: attempts 3 gives up to 3 requests with 10 s of pauses.
        for (int i = 0; i < Math.max(1, attempts) && reply == null; i++) {
            if (i > 0) {
                try {
                    Thread.sleep(RETRY_PAUSE);
                } catch (InterruptedException e) {
                    // An interrupt during the pause ends the thread with no log and no
                    // notification.
                    return;
                }
            }
            reply = requestUpdate(context, hostPackage, versionCode);
        }
        if (reply == null) {
            Logger.i(Tag, "update server not reached", true);
            return;
        }
        // optInt yields 0 when "result" is missing, so such a reply counts as no update.
        if (reply.optInt("result") != RESULT_NEW_BUILD) {
            Logger.i(Tag, "no update for " + hostPackage + " " + versionCode, true);
            return;
        }

        String name = reply.optString("name");
        String fileUrl = reply.optString("url");
        Logger.i(Tag, "new version " + name + " (" + reply.optInt("code") + "): " + fileUrl, true);

        boolean downloaded = false;
        if (autoUpdate && !appFolder.isEmpty() && !fileUrl.isEmpty()) {
            ArrayList<DownloadParam> urls = new ArrayList<>();
            urls.add(new DownloadParam(fileUrl, appFolder));
            // Without an activity the thread reports nothing, so it is joined and the file checked.
            DownloadFileThread download = new DownloadFileThread(context, urls, "", null, false, doIfExist);
            download.start();
            try {
                // Blocks this thread until the download thread finishes.
                download.join();
            } catch (InterruptedException e) {
                return;
            }
            // The file name is the URL part after the last '/': ".../app.apk" gives "app.apk".
            // With no '/', lastIndexOf is -1 and the whole URL is used.
            downloaded = isDownloaded(context, appFolder, fileUrl.substring(fileUrl.lastIndexOf('/') + 1));
            Logger.i(Tag, downloaded ? "update saved to " + appFolder : "update download failed", true);
        }

        if (notify) {
            String title = context.getString(R.string.update_new_version_title, name);
            String text = downloaded ? context.getString(R.string.update_downloaded_text, appFolder)
                    : context.getString(R.string.update_new_version_text);
            // A downloaded file gets no tap action. Otherwise a tap opens the URL. NEW_TASK is
            // needed because context need not be an activity.
            Intent open = downloaded || fileUrl.isEmpty() ? null
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(fileUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id makes each later check replace the earlier notification.
            nm.notify(NOTIFICATION_ID, CustomTools.get_chanel_notification(context, context.getString(R.string.notification_update_channel_id),
                    open, R.drawable.ic_launcher, 0, title, text, true, false));
        }
    }

    /** True when fileName was written (non-empty) into folder, as DownloadFileThread stores it. */
    public static boolean isDownloaded(Context context, String folder, String fileName) {
        // On the old storage API this is a plain file. Otherwise the file is looked up through the
        // SAF tree saved in app_folder_tree.
        if (!FileUtils.isNewApiRequired()) {
            return new File(folder, fileName).length() > 0;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String tree = settings.getString("app_folder_tree", "");
        if (tree.isEmpty()) return false;
        DocumentFile dir = DocumentFile.fromTreeUri(context, Uri.parse(tree));
        // The folder is walked relative to app_folder. Example: app_folder "/x", folder "/x/upd"
        // gives "/upd", then segments "" (skipped) and "upd". A missing segment leaves dir null.
        for (String item : folder.replace(settings.getString("app_folder", ""), "").split("/")) {
            if (!item.isEmpty() && dir != null) dir = dir.findFile(item);
        }
        DocumentFile file = dir != null ? dir.findFile(fileName) : null;
        // A zero-length file counts as not downloaded.
        return file != null && file.length() > 0;
    }

    /** Asks the update server for a build of the package newer than versionCode: its reply, or null when not reached or unreadable. */
    public static JSONObject requestUpdate(Context context, String hostPackage, int versionCode) {
        Map<String, String> params = new HashMap<>();
        params.put("package", hostPackage);
        params.put("version", String.valueOf(versionCode));
        return parse(HttpTools.get_https_post_response(context, WebApi.getHttpsDomainPath(context) + UPDATE_PATH, params));
    }

    private static JSONObject parse(String reply) {
        // An empty or unreadable reply gives null, which makes run() try again.
        if (reply == null || reply.isEmpty()) return null;
        try {
            return new JSONObject(reply);
        } catch (JSONException e) {
            Logger.e(Tag, "bad reply: " + reply, e, false);
            return null;
        }
    }
}
