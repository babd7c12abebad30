package com.lib.downloadfile;

/** One file to fetch: its URL and the folder it is saved in. */
public class DownloadParam {

    private final String url;
    private final String folder;

    /**
     * Both values are stored exactly as given. Nothing here checks for null or empty.
     */
    public DownloadParam(String url, String folder) {
        this.url = url;
        this.folder = folder;
    }

    public String get_url() {
        return url;
    }

    public String get_folder() {
        return folder;
    }
}
