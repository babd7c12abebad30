/*
 * Downloads a list of urls one after another on a background thread. Each file is written either
 * through a document tree granted in preferences or through plain files, depending on
 * FileUtils.isNewApiRequired(). The constructor builds and shows an optional progress dialog whose
 * cancel label sets a volatile flag, and run() checks that flag before each url and after each
 * chunk read. Progress text, the dialog dismissal and the final status callback to the delegate
 * are all posted to the activity's UI thread, so the delegate must be set before start().
 */
package com.lib.downloadfile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.lib.customtools.FileUtils;
import com.lib.customtools.R;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class DownloadFileThread extends Thread {

    private static final String Tag = "DownloadFileThread";
    private final Context context;
    private final ArrayList<DownloadParam> urls;
    private final String progress_caption;
    private final Activity activity;
    private final boolean is_progress;
    /**
     * Compared only with FILE_IGNORE and FILE_REWRITE; any other value keeps an existing target
     * and writes into it.
     */
    private final int do_if_exist;
    private final int FILE_IGNORE = 1;
    private final int FILE_REWRITE = 2;
    private ProgressBar custom_progress;
    private ProgressDialog progressDialog;
    private TextView custom_message;
    /**
     * Volatile because the click listener sets it on the UI thread while run() reads it on the
     * download thread; it is never reset, so one cancel ends the whole batch.
     */
    private volatile boolean is_cancel_task;
    /**
     * Status codes handed to the delegate: OK when every url succeeded, PART when some failed,
     * INTERRUPT after a cancel, FAIL when all failed.
     */
    private final int DOWNLOAD_STATUS_OK = 1;
    private final int DOWNLOAD_STATUS_PART = 2;
    private final int DOWNLOAD_STATUS_INTERRUPT = 3;
    private final int DOWNLOAD_STATUS_FAIL = 4;
    /**
     * Read only inside the UI-thread callback at the end of run(), and only when activity is not
     * null; without an activity the delegate is never called.
     */
    public DownloadTaskComplete delegate = null;

    /**
     * Builds and shows the dialog right here, so it must be called on the UI thread; when
     * is_progress is false nothing is shown and the view fields stay null, which the later
     * is_progress checks guard against.
     */
    public DownloadFileThread(Context context, ArrayList<DownloadParam> urls, String progress_caption, Activity activity, boolean is_progress, int do_if_exist) {
        this.context = context;
        this.urls = urls;
        this.activity = activity;
        this.progress_caption = progress_caption;
        this.is_progress = is_progress;
        this.do_if_exist = do_if_exist;
        Logger.v(Tag, "PreExecute start. Time = " + System.currentTimeMillis(), false);
        if (is_progress) {
            is_cancel_task = false;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") final View pro = inflater.inflate(R.layout.custom_progress, null, false);
            Rect displayRectangle = new Rect();
            Window window = activity.getWindow();
            // The visible frame of the activity window sizes the dialog: a frame 1080 px wide
            // gives a dialog 972 px wide.
            window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
            custom_message = pro.findViewById(R.id.custom_message);
            TextView custom_caption = pro.findViewById(R.id.custom_caption);
            custom_caption.setText(progress_caption);
            custom_progress = pro.findViewById(R.id.custom_progress);
            custom_progress.setIndeterminate(false);
            // The bar works in percent, matching progress_percent computed in run().
            custom_progress.setMax(100);
            custom_progress.setProgress(0);
            TextView interrupt = pro.findViewById(R.id.progress_cancel);
            interrupt.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    interrupt.setTextColor(Color.GRAY);
                    is_cancel_task = true;
                }
            });
            // Back and outside touches cannot close it, so the cancel label is the only way to
            // stop a running batch.
            progressDialog = new ProgressDialog(context, android.R.style.Theme_Panel);
            progressDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setCancelable(false);
            progressDialog.show();
            progressDialog.setContentView(pro);
            progressDialog.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void run() {
        super.run();
        Logger.v(Tag, "doInBackground start. Time = " + System.currentTimeMillis(), false);

        int download_status = 0;
        // Counts urls whose output could not be opened or that threw; urls skipped because the
        // file already exists count as successes.
        int download_failed = 0;
        for (int index = 0; index < this.urls.size(); index++) {
            // After a cancel the remaining urls are not started
            if (is_cancel_task) {
                download_status = DOWNLOAD_STATUS_INTERRUPT;
                break;
            }
            DownloadParam path = this.urls.get(index);
            String url = path.get_url();
            String folder = path.get_folder();

            // The name is the text after the last slash of the url, so any query string stays part
            // of it.
            String file_name = get_file_name(url);
            OutputStream output = null;
            InputStream is = null;
            try {
                if (FileUtils.isNewApiRequired()) {
                    // The target folder is mapped into the granted tree by removing the app_folder
                    // text: with app_folder "/root" and folder "/root/maps/x", applied_folder is
                    // "/maps/x". Its split gives "", "maps" and "x"; the empty part is skipped,
                    // and maps and then x are found or created under the tree.
                    String app_folder = PreferenceManager.getDefaultSharedPreferences(context).getString("app_folder", "");
                    String app_folder_tree = PreferenceManager.getDefaultSharedPreferences(context).getString("app_folder_tree", "");
                    String applied_folder = folder.replace(app_folder, "");
                    DocumentFile dir = null;
                    DocumentFile dir_single = null;
                    if (!app_folder_tree.isEmpty()) {
                        DocumentFile uri_dir = DocumentFile.fromTreeUri(context, Uri.parse(app_folder_tree));
                        if (!applied_folder.isEmpty()) {
                            String[] ar_applied_folder = applied_folder.split("/");
                            boolean first = true;
                            if (ar_applied_folder != null && ar_applied_folder.length != 0) {
                                for (String item : ar_applied_folder) {
                                    if (!item.isEmpty()) {
                                        if (first) {
                                            dir_single = uri_dir.findFile(item);
                                            if (dir_single == null) {
                                                dir_single = uri_dir.createDirectory(item);
                                            }
                                            first = false;
                                        } else {
                                            // Deeper parts are only entered while the current
                                            // folder exists and is writable; otherwise they are
                                            // passed over and the file lands in the deepest folder
                                            // reached.
                                            if (dir_single != null && (dir_single.exists() && dir_single.canWrite())) {
                                                DocumentFile folder_finished = dir_single.findFile(item);
                                                if (folder_finished == null) {
                                                    dir_single = dir_single.createDirectory(item);
                                                } else {
                                                    dir_single = dir_single.findFile(item);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // When no sub-folder was resolved, because applied_folder was empty or the
                        // first createDirectory failed, the tree root itself is the target.
                        if (dir_single != null) {
                            dir = dir_single;
                        } else {
                            dir = uri_dir;
                        }
                    }
                    // Without a granted tree the null dir ends up in the NullPointerException handler
                    DocumentFile file = dir.findFile(file_name);
                    // With FILE_REWRITE an existing document is deleted and recreated; with
                    // FILE_IGNORE the url is skipped; otherwise an existing document is reused as it
                    // is.
                    if (do_if_exist == FILE_REWRITE && file != null && file.exists()) {
                        file.delete();
                        file = null;
                    } else if (do_if_exist == FILE_IGNORE && file != null && file.exists()) {
                        continue;
                    }
                    if (file == null) {
                        file = dir.createFile("*/*", file_name);
                    }
                    // If the document could not be created or cannot be written, output stays null
                    // and the url is counted as failed below without opening any connection.
                    if (file == null || !file.canWrite()) {
                        output = null;
                    } else {
                        output = context.getContentResolver().openOutputStream(file.getUri());
                    }
                } else {
                    File _folder = new File(folder);
                    // The mkdirs result is not checked; if the folder cannot be made,
                    // FileOutputStream throws and the url is counted in the IOException handler.
                    _folder.mkdirs();
                    File file = new File(_folder, file_name);
                    if (do_if_exist == FILE_REWRITE && file.exists()) {
                        file.delete();
                    } else if (do_if_exist == FILE_IGNORE && file.exists()) {
                        continue;
                    }
                    // Without FILE_REWRITE or FILE_IGNORE an existing file is truncated by the
                    // FileOutputStream constructor.
                    output = new FileOutputStream(file);
                }
                if (output != null) {
                    URL uurl = new URL(url);
                    URLConnection ucon = uurl.openConnection();
                    ucon.connect();
                    long lengthOfFile = ucon.getContentLength();
                    is = ucon.getInputStream();
                    byte[] buffer = new byte[1024];
                    int bufferLength = 0;
                    int total = 0;
                    // Total size in MB is rounded up to two places: 5242880 bytes gives 5120 KB
                    // and then 5.00 MB. The KB step is integer division, so lengths below 1024
                    // bytes show 0.00.
                    double maxValue = lengthOfFile / 1024;
                    BigDecimal iTotalSize = (new BigDecimal(maxValue)).divide(new BigDecimal(1024), 2, RoundingMode.CEILING);
                    double fTotalSize = iTotalSize.doubleValue();
                    double fTotalLoaded = 0;
                    int ind = 0;
                    // Reads up to 1024 bytes per pass until end of stream; each chunk is written
                    // before the progress is updated.
                    while ((bufferLength = is.read(buffer)) != -1) {
                        // A cancelled download still closes its streams; later urls are not started
                        if (is_cancel_task) {
                            download_status = DOWNLOAD_STATUS_INTERRUPT;
                            break;
                        }
                        output.write(buffer, 0, bufferLength);
                        if (is_progress) {
                            total += bufferLength;
                            // The loaded size text is refreshed on every tenth chunk only
                            if (ind >= 10) {
                                // Uses the same rounding as the total size, e.g. 1048576 bytes
                                // loaded gives 1.00 MB; between refreshes the label keeps the last
                                // value.
                                BigDecimal iTotalLoaded = (new BigDecimal(((double) total / 1024))).divide(new BigDecimal(1024), 2, RoundingMode.CEILING);
                                fTotalLoaded = iTotalLoaded.doubleValue();
                                ind = 0;
                            }
                            ind++;
                            // Percent of bytes received: 1048576 of 5242880 gives 20.
                            final int progress_percent = (int) ((double) (total) / lengthOfFile * 100);
                            if (activity != null) {
                                String message = context.getString(R.string.progress_loaded) + " " + String.format("%.2f", fTotalLoaded) + " " + context.getString(R.string.mb) + " " + context.getString(R.string.progress_from) + " " + fTotalSize + " " + context.getString(R.string.mb) + " (" + progress_percent + "%)";
                                // View updates are posted to the UI thread because this loop runs
                                // on the download thread; custom_progress and custom_message exist
                                // only when is_progress is true.
                                activity.runOnUiThread(() -> {
                                    if (is_progress) {
                                        custom_progress.setProgress(progress_percent);
                                        custom_message.setText(message);
                                    }
                                });
                            }
                        }
                    }
                    output.close();
                    is.close();
                } else {
                    download_failed++;
                }
            } catch (IOException e) {
                // An IOException or NullPointerException for one url is logged and counted, and
                // the loop moves on to the next url while finally still closes whatever was
                // opened.
                Logger.e(Tag, "", e, true);
                download_failed++;
                continue;
            } catch (NullPointerException e) {
                Logger.e(Tag, "", e, true);
                download_failed++;
                continue;
            } finally {
                if (output != null) try { output.close(); } catch (IOException ignored) { }
                if (is != null) try { is.close(); } catch (IOException ignored) { }
            }
        }
        // Unless cancel was pressed the final status is OK when no url failed, PART when some did
        // and FAIL when all did; after a cancel it stays INTERRUPT unless the flag was set only
        // after the last url.
        if (!is_cancel_task) {
            download_status = download_failed == 0 ? DOWNLOAD_STATUS_OK : download_failed < this.urls.size() ? DOWNLOAD_STATUS_PART : DOWNLOAD_STATUS_FAIL;
        }
        Logger.v(Tag, "doInBackground end. Time = " + System.currentTimeMillis(), false);
        // Copied into an effectively final local so the lambda below can capture it.
        int postExecDownloadStatus = download_status;
        if (activity != null) {
            activity.runOnUiThread(() -> {
                Logger.v(Tag, "PostExecute start. Time = " + System.currentTimeMillis(), false);
                if (is_progress) {
                    try {
                        // Dismissed on the UI thread before the delegate runs, so the delegate is
                        // called with the dialog already gone.
                        progressDialog.dismiss();
                    } catch (NullPointerException e) {
                        Logger.e(Tag, "", e, false);
                    }
                }
                try {
                    if (delegate != null) {
                        delegate.download_process_finish(postExecDownloadStatus);
                    }
                } catch (NullPointerException e) {
                    Logger.e("Post Execute", "", e, false);
                }
            });
        }
    }

    /**
     * Returns the part after the last slash: "a/b/c.zip" gives "c.zip". A name without slashes
     * comes back whole, since lastIndexOf gives -1 and substring starts at 0, and a trailing slash
     * gives an empty string.
     */
    private String get_file_name(String fname) {
        String rv = "";
        try {
            rv = fname.substring(fname.lastIndexOf("/") + 1);
        } catch (IndexOutOfBoundsException e) {
            Logger.e(Tag, "", e, true);
        }
        return rv;
    }
}
