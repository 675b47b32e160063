/*
 * Serves files under the app's files/workspace folder to other apps through content URIs,
 * read-only. resolve maps the URI path onto the workspace and rejects any path whose canonical
 * form lies outside it; openFile and query both go through it, while getType looks only at the
 * file extension. insert, update and delete accept calls but change nothing.
 */
package com.beltatix.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

/**
 * Opens files from the IDE workspace so the OTHER apps on the phone can use them.
 *
 * Read-only, and tightly jailed to the workspace: a request is only granted when
 * the resolved path's canonical form is inside /files/workspace, which blocks
 * "../" escapes and symlinks pointing outside.
 */
public class GhostShareProvider extends ContentProvider {

    public static final String AUTHORITY = "com.beltatix.app.files";

    @Override public boolean onCreate() { return true; }

    private File resolve(Uri uri) throws FileNotFoundException {
        try {
            File base = new File(getContext().getFilesDir(), "workspace");
            String p = uri.getPath();          // already decoded; keeps one leading "/"
            if (p.startsWith("/")) p = p.substring(1);
            File f = new File(base, p);
            String bc = base.getCanonicalPath(), fc = f.getCanonicalPath();
            // The separator in the prefix test stops a sibling such as workspace2 from passing as
            // inside workspace.
            if (!fc.equals(bc) && !fc.startsWith(bc + File.separator))
                throw new FileNotFoundException("outside workspace");
            return f;
        } catch (FileNotFoundException fe) { throw fe; }
        catch (Exception e) { throw new FileNotFoundException(String.valueOf(e.getMessage())); }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than plain "r", including "rw", is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("read only");
        File f = resolve(uri);
        // Directories and missing files are refused here, after the workspace check.
        if (!f.isFile()) throw new FileNotFoundException("not found");
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Type comes from the extension alone, case-insensitive; unknown or missing extensions
        // fall back to text/plain.
        String n = uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment().toLowerCase(Locale.US);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".svg")) return "image/svg+xml";
        if (n.endsWith(".webp")) return "image/webp";
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".zip")) return "application/zip";
        if (n.endsWith(".pdf")) return "application/pdf";
        return "text/plain";
    }

    @Override
    public Cursor query(Uri uri, String[] proj, String sel, String[] selArgs, String order) {
        try {
            File f = resolve(uri);
            MatrixCursor c = new MatrixCursor(new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
            // Only name and size are returned and proj is ignored; a refused path returns null
            // instead of throwing.
            c.addRow(new Object[]{ f.getName(), f.length() });
            return c;
        } catch (Exception e) { return null; }
    }

    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
