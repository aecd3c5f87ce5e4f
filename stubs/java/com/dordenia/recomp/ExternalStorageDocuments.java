/*
 * Stand-in for the phone's external storage documents provider (authority
 * com.android.externalstorage.documents), which Robolectric does not have. Tree and document ids
 * are "primary:<path>" under Environment.getExternalStorageDirectory(), as the system's folder
 * picker hands them back; it answers just the queries and the file opening that LauncherActivity
 * makes. It is a plain ContentProvider that reads the ids from the URIs, because Robolectric's
 * ContentResolver calls the five-argument query that DocumentsProvider refuses.
 */
package com.dordenia.recomp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

public class ExternalStorageDocuments extends ContentProvider {
    static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String PRIMARY = "primary:";

    /**
     * Registers the provider under its authority, as the system has it on a phone.
     */
    static void install() {
        Robolectric.setupContentProvider(ExternalStorageDocuments.class, AUTHORITY);
    }

    /**
     * The tree URI that the folder picker hands back when the user picks folder.
     */
    static Uri treeUri(File folder) {
        String relative = Environment.getExternalStorageDirectory().toPath()
                .relativize(folder.toPath()).toString();
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, PRIMARY + relative);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * A document URI gives that document's row, a children URI one row a child; a missing
     * document gives no row.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String documentId = DocumentsContract.getDocumentId(uri);
        File file = file(documentId);
        MatrixCursor cursor = new MatrixCursor(projection);
        if (!"children".equals(uri.getLastPathSegment())) {
            if (file.exists()) addRow(cursor, documentId, file);
            return cursor;
        }
        File[] children = file.listFiles();
        if (children == null) return cursor;
        String prefix = documentId.endsWith(":") ? documentId : documentId + "/";
        for (File child : children) addRow(cursor, prefix + child.getName(), child);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private static File file(String documentId) {
        if (!documentId.startsWith(PRIMARY)) {
            throw new IllegalArgumentException("Unknown volume in " + documentId);
        }
        return new File(Environment.getExternalStorageDirectory(),
                documentId.substring(PRIMARY.length()));
    }

    private static void addRow(MatrixCursor cursor, String documentId, File file) {
        cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE,
                        file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only documents");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only documents");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only documents");
    }
}
