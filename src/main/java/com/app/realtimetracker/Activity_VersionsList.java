/*
 * Shows a loading text in a scrolling TextView. It then posts the package name to the versions
 * path of the update server on a new thread and formats the reply on that same thread; only the
 * final text goes back to the UI thread. format turns the versions array into one block per
 * version and marks the installed version code. A failed result, an empty list or a reply that
 * cannot be parsed becomes a message instead.
 */
package com.app.realtimetracker;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** The published versions of the app with their change notes, read from the update server. */
public class Activity_VersionsList extends AppCompatActivity {
    private static final String Tag = "RTT_VersionsList";
    private static final String VERSIONS_PATH = "/versions.php";
    /**
     * The server's success code, not Activity.RESULT_OK, which this constant hides inside the
     * class.
     */
    private static final int RESULT_OK = 1000;

    private TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.label_changes_list);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text = new TextView(this);
        text.setPadding(padding, padding, padding, padding);
        text.setText(R.string.update_versions_loading);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);

        // Same package choice as the update check of UpdatePOFragment.
        String hostPackage = "rtt";
        if (getPackageName().contains(".ext")) hostPackage = "ertt";
        // Checked last, so a hosting user gets "hrtt" even in an ".ext" package.
        if (Commons.isHostingUser(this)) hostPackage = "hrtt";
        Map<String, String> params = new HashMap<>();
        params.put("package", hostPackage);
        // Read on the UI thread before the worker starts, so the worker only uses captured values.
        int installed = CustomTools.get_version_code(this);

        new Thread(() -> {
            String reply = HttpTools.get_https_post_response(this, WebApi.getHttpsDomainPath(this) + VERSIONS_PATH, params);
            String list = format(reply, installed);
            // Views are touched only on the UI thread, hence runOnUiThread.
            runOnUiThread(() -> text.setText(list));
        }).start();
    }

    private String format(String reply, int installed) {
        try {
            // A reply that is not a JSON object goes to the catch and shows the check-failed text.
            JSONObject o = new JSONObject(reply);
            if (o.optInt("result") != RESULT_OK) return getString(R.string.update_check_failed);
            JSONArray versions = o.getJSONArray("versions");
            if (versions.length() == 0) return getString(R.string.update_versions_empty);
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < versions.length(); i++) {
                JSONObject v = versions.getJSONObject(i);
                int code = v.getInt("code");
                // With installed code 120, an entry with code 120 uses the installed format and
                // the others use the item format; both get the name and the code.
                out.append(getString(code == installed ? R.string.update_version_installed : R.string.update_version_item, v.optString("name"), code))
                        .append('\n').append(v.optString("notes")).append("\n\n");
            }
            // trim drops the blank lines after the last entry.
            return out.toString().trim();
        } catch (JSONException e) {
            Logger.e(Tag, "bad reply: " + reply, e, false);
            return getString(R.string.update_check_failed);
        }
    }
}
