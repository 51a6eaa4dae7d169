package io.github.weltaria.messagecenter;

import android.content.ComponentName;
import android.content.Context;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/**
 * The Quick Settings tile that says you're too busy to text.
 *
 * <p>Tap it to turn busy auto-reply on until it's switched off, or to turn it off again.
 * The state is read back from {@link PairedService#autoReplyUntil}.
 */
public class BusyTile extends TileService {

    @Override
    public void onStartListening() {
        refresh();
    }

    @Override
    public void onClick() {
        // "On" means the deadline is still ahead. A timed deadline that has passed counts as off,
        // so a tap turns it on again.
        boolean on = PairedService.autoReplyUntil(this) > System.currentTimeMillis();
        // On runs until it's switched off.
        PairedService.setAutoReply(this, on ? 0 : Long.MAX_VALUE);
        refresh();
    }

    private void refresh() {
        Tile tile = getQsTile();
        // The tile may be null. Then there is nothing to draw, and the next onStartListening tries
        // again.
        if (tile == null) return;
        long until = PairedService.autoReplyUntil(this);
        boolean on = until > System.currentTimeMillis();
        tile.setState(on ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.setLabel("Busy");
        // Long.MAX_VALUE is the "until switched off" value set by onClick, so it is shown without
        // a time. Any other future deadline is shown as a short clock time.
        tile.setSubtitle(!on ? "Off" : until == Long.MAX_VALUE
                ? "Auto-reply on"
                : "Until " + java.text.DateFormat
                        .getTimeInstance(java.text.DateFormat.SHORT)
                        .format(new java.util.Date(until)));
        tile.setContentDescription(on ? "Busy auto-reply is on" : "Busy auto-reply is off");
        tile.updateTile();
    }

    /** Ask the shade to redraw us now. */
    static void changed(Context context) {
        // Any failure from the system is swallowed, so callers never see one.
        try {
            TileService.requestListeningState(context,
                    new ComponentName(context, BusyTile.class));
        } catch (Exception ignored) {
            // Not fatal: the tile refreshes when it's next shown.
        }
    }
}
