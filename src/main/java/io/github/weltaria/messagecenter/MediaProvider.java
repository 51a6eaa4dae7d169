package io.github.weltaria.messagecenter;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Locale;

/** Serves cached media and note files read-only, and outgoing camera files for writing. */
public final class MediaProvider extends ContentProvider {
    static final String AUTHORITY = "io.github.weltaria.messagecenter.media";
    /**
     * The name query parameter carries the display name that query reports; a null or empty name
     * falls back to the file's own name, so a file a1.jpg with name "" yields a URI ending in
     * a1.jpg?name=a1.jpg.
     */
    static Uri uri(File f, String name) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(f.getName())
                .appendQueryParameter("name", name == null || name.isEmpty() ? f.getName() : name).build();
    }
    static Uri noteUri(File f, String name) {
        // Only the parent folder's name goes into the path; resolveNote turns it back into a
        // directory through Notes.dir under the app's files directory.
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("note")
                .appendPath(f.getParentFile().getName()).appendPath(f.getName())
                .appendQueryParameter("name", name == null || name.isEmpty() ? f.getName() : name).build();
    }
    private File resolveNote(Uri u) throws FileNotFoundException {
        Context c = getContext(); List<String> p = u.getPathSegments();
        if (c == null || p.size() != 3 || !"note".equals(p.get(0))) throw new FileNotFoundException();
        String n = p.get(2); File d = Notes.dir(c.getFilesDir(), p.get(1));
        // Rejecting slashes and ".." in the file segment keeps the lookup inside the directory
        // Notes.dir returns; a null directory and a missing file both surface as
        // FileNotFoundException.
        if (d == null || n.contains("/") || n.contains("..")) throw new FileNotFoundException();
        File f = new File(d, n); if (!f.isFile()) throw new FileNotFoundException(); return f;
    }
    static Uri outgoingUri(File f) { return new Uri.Builder().scheme("content").authority(AUTHORITY)
            .appendPath("out").appendPath(f.getName()).build(); }
    private File resolveOutgoing(Uri u) throws FileNotFoundException {
        Context c = getContext(); List<String> p = u.getPathSegments();
        if (c == null || p.size() != 2 || !"out".equals(p.get(0))) throw new FileNotFoundException();
        String n = p.get(1);
        if (n.contains("/") || n.contains("..") || !n.endsWith("-camera.jpg")) throw new FileNotFoundException();
        // The file itself need not exist yet, since openFile opens it with MODE_CREATE; only the
        // folder is made here.
        File d = new File(c.getCacheDir(), "outgoing"); if (!d.isDirectory()) d.mkdirs();
        return new File(d, n);
    }
    private File resolve(Uri u) throws FileNotFoundException {
        Context c = getContext(); String n = u.getLastPathSegment();
        // Accepts single-segment URIs only, with the same name checks as the other resolvers, so
        // the lookup stays inside MediaCache.dir.
        if (c == null || n == null || n.contains("/") || n.contains("..") || u.getPathSegments().size() != 1) throw new FileNotFoundException();
        File f = new File(MediaCache.dir(c), n); if (!f.isFile()) throw new FileNotFoundException(); return f;
    }
    @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
        // Two segments mean an outgoing camera file: the caller's mode is kept and MODE_CREATE is
        // added, so a writer can open a file that does not exist yet.
        if (u.getPathSegments().size() == 2)
            return ParcelFileDescriptor.open(resolveOutgoing(u),
                    ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
        // Every other URI must be opened with exactly "r"; modes such as "rw" or "w" are refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("read-only");
        return ParcelFileDescriptor.open(u.getPathSegments().size() == 3 ? resolveNote(u) : resolve(u), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public String getType(Uri u) {
        // Outgoing files are JPEGs by the -camera.jpg rule, so no extension lookup is needed.
        if (u.getPathSegments().size() == 2) return "image/jpeg";
        String n = u.getLastPathSegment(); int dot = n == null ? -1 : n.lastIndexOf('.');
        // The extension is lowercased before lookup, so clip.MP4 asks for "mp4"; a name without a
        // dot or with an unknown extension gets application/octet-stream.
        String t = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(n.substring(dot + 1).toLowerCase(java.util.Locale.ROOT));
        return t == null ? "application/octet-stream" : t;
    }
    @Override public Cursor query(Uri u, String[] ignored, String selection, String[] selectionArgs, String sortOrder) {
        File f;
        // A two-segment outgoing URI reaches resolve, which rejects it, so query returns null for
        // it as for any URI that cannot be resolved.
        try { f = u.getPathSegments().size() == 3 ? resolveNote(u) : resolve(u); }
        catch (FileNotFoundException e) { return null; }
        String name = u.getQueryParameter("name");
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // One row of display name and byte size; the requested projection is not consulted.
        c.addRow(new Object[]{name == null ? f.getName() : name, f.length()});
        return c;
    }
    @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri u, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public boolean onCreate() { return true; }
}
