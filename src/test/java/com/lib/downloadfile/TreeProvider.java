/*
 * Serves a plain folder as a document tree for tests: register points the shared root at the
 * folder, installs the provider under AUTHORITY and returns the tree URI that tests store as
 * app_folder_tree. Document ids are ROOT_ID followed by a path below the folder, and file() maps
 * each id back to a File. query lists one document or a folder's children, call creates files and
 * folders, and openFile opens the mapped file directly.
 */
package com.lib.downloadfile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A folder tree granted to the app (the part the storage access framework plays on a device),
 * over a plain folder: document queries, creation and opening.
 */
public class TreeProvider extends ContentProvider {

    static final String AUTHORITY = "test.tree";
    static final String ROOT_ID = "root";
    /**
     * Static and replaced by each register call, so only the most recently registered folder is
     * served.
     */
    static File root;

    public static Uri register(File folder) {
        root = folder;
        Robolectric.setupContentProvider(TreeProvider.class, AUTHORITY);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT_ID);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // add sets columns by name, and MatrixCursor ignores any not in the projection, so the
        // size column only appears when asked for.
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[]{Document.COLUMN_DOCUMENT_ID,
                Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS});
        String id = DocumentsContract.getDocumentId(uri);
        // Child-listing URIs end in "children"; a request for a single missing document returns an
        // empty cursor.
        if ("children".equals(uri.getLastPathSegment())) {
            for (String name : file(id).list()) {
                add(cursor, id + "/" + name);
            }
        } else if (file(id).exists()) {
            add(cursor, id);
        }
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Any method is treated as document creation: the id is the parent's id plus the display
        // name, e.g. parent "root/Updates" and name "rtt.apk" give "root/Updates/rtt.apk".
        Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
        String id = DocumentsContract.getDocumentId(parent) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
        File file = file(id);
        try {
            boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? file.mkdir() : file.createNewFile();
            // mkdir or createNewFile returning false, as when the entry already exists, gives null
            // instead of a URI; an IOException does too.
            if (!made) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        Bundle out = new Bundle();
        out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, id));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    /** The tree's own id is ROOT_ID; a document's id is its path below it. */
    private static File file(String id) {
        // Stripping the prefix turns "root/Updates" into "/Updates" under the folder, and "root"
        // itself into the folder.
        return new File(root, id.substring(ROOT_ID.length()));
    }

    private static void add(MatrixCursor cursor, String id) {
        File file = file(id);
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, id);
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        row.add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
        // Every row claims write and create support, so callers may write files and create entries
        // anywhere in the tree.
        row.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_DIR_SUPPORTS_CREATE);
        row.add(Document.COLUMN_SIZE, file.length());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
