package com.lib.tracktools;

import java.io.File;
import java.io.FileFilter;

/** Accepts the files whose name ends with one of the extensions and starts with the prefix, if one is given. */
public class FileFilterImpl implements FileFilter {

    private final String[] extensions;
    private final String prefix;

    public FileFilterImpl(String[] extensions, String prefix) {
        this.extensions = extensions;
        this.prefix = prefix;
    }

    @Override
    public boolean accept(File file) {
        if (!file.isFile()) {
            return false;
        }
        // Name, prefix and extensions are all lower-cased, so matching ignores case: "Track.GPX"
        // passes for prefix "tr" and extension "gpx".
        String name = file.getName().toLowerCase();
        if (prefix != null && !name.startsWith(prefix.toLowerCase())) {
            return false;
        }
        for (String extension : extensions) {
            // The dot is part of the match, so extension "gpx" accepts "a.gpx" but not "agpx".
            if (name.endsWith("." + extension.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}
