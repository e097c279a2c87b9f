/*
 * Serves downloaded update packages from Azuriranje's folder through content URIs so the system
 * installer can read them. Every access goes through fajl, which accepts only a last path segment
 * matching the package name pattern that names an existing file. openFile also refuses any mode
 * that is not read-only, and query reports just the display name and size. The write operations
 * change nothing.
 */
package rs.metoda.vpn;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Daje preuzetu .apk datoteku iz foldera za ažuriranje Android instaleru, samo za čitanje.
 */
public final class ApkProvider extends ContentProvider {
    /**
     * Authority string for the URIs this provider serves.
     */
    static final String AUTORITET = "rs.metoda.vpn.apk";

    /** prihvata se samo ime apk datoteke koja postoji u folderu za ažuriranje */
    private File fajl(Uri uri) throws FileNotFoundException {
        String ime = uri.getLastPathSegment();
        // Only letters, digits and dots may sit between the fixed prefix and .apk, so no path
        // separator can appear and the file always resolves inside the update folder.
        if (ime == null || !ime.matches("MetodaVPN-[0-9A-Za-z.]+\\.apk")) {
            throw new FileNotFoundException();
        }
        File f = new File(Azuriranje.folder(getContext()), ime);
        if (!f.isFile()) throw new FileNotFoundException();
        return f;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return Azuriranje.MIME;
    }

    @Override
    public android.os.ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // A mode passes only if it starts with r and contains no w, so r is accepted while rw and
        // rwt throw.
        if (mode == null || !mode.startsWith("r") || mode.contains("w")) {
            throw new FileNotFoundException();
        }
        return android.os.ParcelFileDescriptor.open(
                fajl(uri), android.os.ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public android.database.Cursor query(Uri uri, String[] projection, String sel,
                                         String[] args, String sort) {
        try {
            File f = fajl(uri);
            android.database.MatrixCursor c =
                    new android.database.MatrixCursor(new String[]{"_display_name", "_size"});
            // _display_name and _size are the standard OpenableColumns names.
            c.addRow(new Object[]{f.getName(), f.length()});
            return c;
        } catch (FileNotFoundException e) {
            // An unknown or rejected name gives a null cursor instead of an exception.
            return null;
        }
    }

    // ContentProvider traži i ove metode; provajder samo daje fajl na čitanje, pa se ništa ne upisuje
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String sel, String[] args) { return 0; }
}
