/* Stand-in for androidx.media3, which no registry here serves (README, "Stand-ins"): only what VideoPrep uses. */
package androidx.media3.common;

import android.net.Uri;

/** The input of an export: a file URI. */
public final class MediaItem {
    public final Uri uri;

    private MediaItem(Uri uri) { this.uri = uri; }

    public static MediaItem fromUri(Uri uri) { return new MediaItem(uri); }
}
