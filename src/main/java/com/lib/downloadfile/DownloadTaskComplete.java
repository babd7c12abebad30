package com.lib.downloadfile;

/** Told on the UI thread how a DownloadFileThread ended (its OK, PART, INTERRUPT or FAIL status). */
public interface DownloadTaskComplete {
    /**
     * Compare status against DownloadFileThread's constants, not literal numbers.
     */
    void download_process_finish(int status);
}
