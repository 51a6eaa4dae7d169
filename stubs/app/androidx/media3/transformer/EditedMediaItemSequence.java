/* Stand-in for androidx.media3, which no registry here serves (README, "Stand-ins"): only what VideoPrep uses. */
package androidx.media3.transformer;

import java.util.Arrays;
import java.util.List;

/** Items played one after another; the stand-in exports the first. */
public final class EditedMediaItemSequence {
    public final List<EditedMediaItem> editedMediaItems;

    private EditedMediaItemSequence(List<EditedMediaItem> items) { editedMediaItems = items; }

    public static final class Builder {
        private final List<EditedMediaItem> items;

        public Builder(EditedMediaItem... items) { this.items = Arrays.asList(items); }

        public EditedMediaItemSequence build() { return new EditedMediaItemSequence(items); }
    }
}
