/*
 * Opens a photo in a full-screen dialog where the user draws freehand strokes, places text labels
 * and adjusts a crop rectangle, then writes a flattened JPEG copy. `open` decodes on a shared
 * background executor and builds the editor on the UI thread. The `Board` view maps each touch
 * from screen to photo pixels through the inverse of the matrix set in its latest `onDraw`, then
 * sends it to the handler for the current mode. Strokes and labels share one ordered marks list,
 * and each edit pushes an inverse `Runnable` onto the undo list; an empty undo list counts as
 * unchanged. Saving composites and crops on the UI thread, compresses on the executor, and calls
 * `Done` only after a successful write.
 */
package io.github.weltaria.messagecenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Full-screen photo markup: freehand drawing, tap-to-add text labels, and crop. The original photo
 * stays untouched; Done crops and composites the marks into a new file in the outgoing cache.
 */
final class MarkupEditor {
    /**
     * Receives the written JPEG file; it is called on the UI thread, after the editor dialog has
     * been dismissed.
     */
    interface Done { void done(File edited); }

    /**
     * One thread shared by every editor, so the decode and JPEG writes run one at a time, in
     * submission order, off the main thread.
     */
    private static final ExecutorService work = Executors.newSingleThreadExecutor();
    /**
     * The first entry is the starting pen colour; `colorName` gives each entry an accessibility
     * label, and any value it does not list falls to its default.
     */
    private static final int[] COLORS = {
            0xFFE53935, Color.WHITE, Color.BLACK, 0xFFFDD835, 0xFF43A047, 0xFF1E88E5, 0xFF8E24AA
    };
    /**
     * These strings are the mode button labels, the tags that `refreshControls` compares, and the
     * keys of the mode switches; `onTouchEvent` treats any mode other than Draw or Text as crop.
     */
    private static final String DRAW = "Draw", TEXT = "Text", CROP = "Crop";

    private final Activity activity;
    /**
     * The decoded software copy; it is only read, drawn under the marks both by the board and by
     * `save`.
     */
    private final Bitmap base;
    private final Done done;
    private final Dialog dialog;
    private final Board board;
    /** Currently showing editor. */
    static MarkupEditor shown;

    private final List<Object> marks = new ArrayList<>();
    /** Inverse actions; every edit appends and Undo pops the newest. */
    private final List<Runnable> undo = new ArrayList<>();
    private final List<TextView> modeButtons = new ArrayList<>();
    private final List<View> swatches = new ArrayList<>();
    /**
     * Starts in Draw mode, so touches make strokes until another tool is picked.
     */
    private String mode = DRAW;
    /**
     * Pen colour for new strokes and labels; in Text mode, picking a colour can also recolour the
     * selected label.
     */
    private int color = COLORS[0];
    /** The text being dragged or most recently tapped (shown with a selection ring). */
    private Label selected;
    /** Crop rectangle in photo pixels. */
    private final RectF crop;
    /**
     * True from the start of a real save until the background write reports back; while set,
     * touches are consumed and both `close` and a second `save` return at once.
     */
    private boolean saving;

    /** Decode the photo off the main thread, then show the editor. */
    static void open(Activity activity, File photo, Done done) {
        // Decoding and copying both run on the executor, so a large photo never blocks the UI
        // thread.
        work.execute(() -> {
            Bitmap decoded = MediaCache.decode(photo, 2560, false);
            // Draw into a software ARGB_8888 copy: hardware bitmaps cannot be edited.
            Bitmap bitmap = decoded == null ? null : decoded.copy(Bitmap.Config.ARGB_8888, false);
            // Views can only be built on the UI thread, so the result is handed back there.
            activity.runOnUiThread(() -> {
                // The decode outlives the screen; never show over a destroyed activity.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // A null result, from the decode or the copy, ends here with a toast and no
                // editor.
                if (bitmap == null) {
                    Toast.makeText(activity, "This photo can't be edited.", Toast.LENGTH_LONG).show();
                    return;
                }
                new MarkupEditor(activity, bitmap, done).show();
            });
        });
    }

    /**
     * Builds the whole view tree up front; the crop starts as the full photo, so an untouched crop
     * keeps the output at the original size.
     */
    private MarkupEditor(Activity activity, Bitmap base, Done done) {
        this.activity = activity;
        this.base = base;
        this.done = done;
        crop = new RectF(0, 0, base.getWidth(), base.getHeight());

        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);

        board = new Board(activity);
        FrameLayout.LayoutParams boardLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The board is inset to clear the top bar and the bottom tray, so the photo is fitted into
        // the space between them.
        boardLp.topMargin = dp(64);
        boardLp.bottomMargin = dp(150);
        root.addView(board, boardLp);

        // Top bar: cancel, undo, save.
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(8), dp(12), dp(12), dp(8));
        bar.addView(button("Cancel", false, this::close));
        // A zero-width spacer with weight 1 pushes Undo and Done to the right end of the bar.
        bar.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        bar.addView(button("Undo", false, this::undoLast));
        LinearLayout.LayoutParams saveLp = new LinearLayout.LayoutParams(-2, -2);
        saveLp.setMarginStart(dp(8));
        bar.addView(button("Done", true, this::save), saveLp);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: a full-width bar of natural height pinned
        // to the top.
        root.addView(bar, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        // Bottom tray: palette + tool modes.
        LinearLayout tray = new LinearLayout(activity);
        tray.setOrientation(LinearLayout.VERTICAL);
        tray.setPadding(dp(12), dp(8), dp(12), dp(28));
        LinearLayout palette = new LinearLayout(activity);
        palette.setGravity(Gravity.CENTER);
        for (int c : COLORS) {
            View swatch = new View(activity);
            // The tag carries the colour, so `refreshControls` can compare each swatch with the
            // current pen colour without a separate list.
            swatch.setTag(c);
            swatch.setContentDescription(colorName(c));
            swatch.setOnClickListener(v -> pickColor(c));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(30), dp(30));
            lp.setMargins(dp(7), 0, dp(7), 0);
            palette.addView(swatch, lp);
            swatches.add(swatch);
        }
        tray.addView(palette);
        LinearLayout modes = new LinearLayout(activity);
        modes.setGravity(Gravity.CENTER);
        modes.setPadding(0, dp(14), 0, 0);
        for (String m : new String[]{DRAW, TEXT, CROP}) {
            // The mode string is both the label and the tag, which `refreshControls` matches
            // against the current mode.
            TextView button = button(m, false, () -> setMode(m));
            button.setTag(m);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.setMargins(dp(6), 0, dp(6), 0);
            modes.addView(button, lp);
            modeButtons.add(button);
        }
        tray.addView(modes);
        root.addView(tray, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        dialog.setContentView(root);
        // Back behaves like Cancel.
        dialog.setOnKeyListener((d, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                close();
                return true;
            }
            // Back key-down events are consumed too, so only the up event acts; other keys pass
            // through to the dialog.
            return keyCode == KeyEvent.KEYCODE_BACK;
        });
        // Styles the controls once before the first show, marking Draw and the first colour as
        // active.
        refreshControls();
    }

    private void show() {
        // Records the live editor; the dismiss listener clears it only if no later editor has
        // replaced it since.
        shown = this;
        dialog.setOnDismissListener(d -> {
            if (shown == this) shown = null;
        });
        dialog.show();
    }

    // ---- interaction ----------------------------------------------------------------------

    private void setMode(String mode) {
        // Changing tools drops the selection, while pressing the current tool again keeps it.
        if (!mode.equals(this.mode)) selected = null;
        this.mode = mode;
        refreshControls();
        board.invalidate();
        // Text mode with no labels yet opens the add-text dialog at the crop centre.
        boolean hasLabel = false;
        for (Object m : marks) if (m instanceof Label) { hasLabel = true; break; }
        // Because `setMode` runs on every press, pressing Text again while there are still no
        // labels reopens the add-text dialog.
        if (mode.equals(TEXT) && !hasLabel) addLabel(crop.centerX(), crop.centerY());
    }

    private void pickColor(int c) {
        // The pen colour always changes; an undo entry is added only when a selected label
        // actually gets a different colour, so picking its current colour records nothing.
        color = c;
        // Recolouring the selected label is an undoable action.
        if (mode.equals(TEXT) && selected != null && selected.color != c) {
            Label label = selected;
            int old = label.color;
            label.color = c;
            undo.add(() -> label.color = old);
        }
        refreshControls();
        board.invalidate();
    }

    /**
     * Rebuilds every button and swatch background from scratch, using only the current mode and
     * colour, so it can be called after any change.
     */
    private void refreshControls() {
        for (TextView button : modeButtons) {
            boolean active = mode.equals(button.getTag());
            button.setBackground(pill(active ? Color.WHITE : 0x33FFFFFF));
            button.setTextColor(active ? Color.BLACK : Color.WHITE);
        }
        for (View swatch : swatches) {
            int c = (int) swatch.getTag();
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL);
            d.setColor(c);
            // The current colour gets a 3dp white ring and a 15% enlargement; the others get a 1dp
            // translucent ring.
            d.setStroke(dp(c == color ? 3 : 1), c == color ? Color.WHITE : 0x66FFFFFF);
            swatch.setBackground(d);
            swatch.setScaleX(c == color ? 1.15f : 1f);
            swatch.setScaleY(c == color ? 1.15f : 1f);
            // Colours do not apply to crop, so the palette hides.
            swatch.setVisibility(mode.equals(CROP) ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void undoLast() {
        if (undo.isEmpty()) return;
        // Pops the newest inverse action and runs it, so edits are undone strictly in reverse
        // order.
        undo.remove(undo.size() - 1).run();
        // Undoing a label's addition takes it out of marks while `selected` may still point to it,
        // so the stale selection is cleared.
        if (selected != null && !marks.contains(selected)) selected = null;
        board.invalidate();
    }

    /**
     * Counts only recorded edits, so undoing every edit makes the editor count as unchanged again;
     * Done then just dismisses without writing a file.
     */
    private boolean changed() { return !undo.isEmpty(); }

    /** Cancel/back: confirm only when there is real work to lose. */
    private void close() {
        if (saving) return; // a save is in progress
        if (!changed()) {
            dialog.dismiss();
            return;
        }
        // Discard dismisses the editor; Keep editing has no listener and only closes the alert.
        new AlertDialog.Builder(activity)
                .setTitle("Discard your changes?")
                .setPositiveButton("Discard", (d, w) -> dialog.dismiss())
                .setNegativeButton("Keep editing", null)
                .show();
    }

    private void addLabel(float x, float y) {
        // A null label tells `editLabel` to create a new label at this photo point.
        editLabel(null, x, y);
    }

    /** Add or edit a label's text in a dialog; saving empty text removes an existing label. */
    private void editLabel(Label existing, float imageX, float imageY) {
        EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setSingleLine(true);
        if (existing != null) {
            input.setText(existing.text);
            input.setSelection(input.length());
        }
        FrameLayout frame = new FrameLayout(activity);
        frame.setPadding(dp(20), dp(8), dp(20), 0);
        frame.addView(input);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
                .setTitle(existing == null ? "Add text" : "Edit text")
                .setView(frame)
                .setPositiveButton(existing == null ? "Add" : "Save", (d, w) -> {
                    // Surrounding whitespace is dropped; a new label gets 8% of the shorter photo
                    // side as its text size, for example 240 px on a 4000×3000 photo.
                    String text = input.getText().toString().trim();
                    if (existing == null) {
                        // Empty text for a new label adds nothing and records no undo entry.
                        if (text.isEmpty()) return;
                        Label label = new Label(text, imageX, imageY, color,
                                Math.min(base.getWidth(), base.getHeight()) * 0.08f);
                        marks.add(label);
                        selected = label;
                        undo.add(() -> marks.remove(label));
                    } else if (text.isEmpty()) {
                        // Clearing an existing label's text deletes it through `removeLabel`,
                        // which records its own undo entry.
                        removeLabel(existing);
                    } else if (!text.equals(existing.text)) {
                        String old = existing.text;
                        existing.text = text;
                        undo.add(() -> existing.text = old);
                    }
                    board.invalidate();
                })
                .setNegativeButton("Cancel", null);
        // Only an existing label gets a Remove button.
        if (existing != null) {
            dialogBuilder.setNeutralButton("Remove", (d, w) -> {
                removeLabel(existing);
                board.invalidate();
            });
        }
        AlertDialog editor = dialogBuilder.show();
        // Show the keyboard with the field focused.
        input.requestFocus();
        // The window is checked for null before the keyboard is asked to show.
        if (editor.getWindow() != null) {
            editor.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    private void removeLabel(Label label) {
        // A label that is not in marks is ignored. Undo reinserts it at its old index, capped at
        // the current size: if it was removed from index 3 and marks later holds two entries, it
        // goes back at index 2.
        int index = marks.indexOf(label);
        if (index < 0) return;
        marks.remove(index);
        if (selected == label) selected = null;
        undo.add(() -> marks.add(Math.min(index, marks.size()), label));
    }

    private void save() {
        if (saving) return;
        // With nothing to undo there is nothing to save, so the editor closes without writing a
        // file or calling `Done`.
        if (!changed()) {
            dialog.dismiss();
            return;
        }
        saving = true;
        // Flatten: full-res base, then the same marks the board drew, in image coordinates.
        Bitmap flat = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(flat);
        canvas.drawColor(Color.WHITE); // white backing behind any transparency
        canvas.drawBitmap(base, 0, 0, null);
        drawMarks(canvas);
        // Rounds the float crop to whole pixels that stay inside the photo. For a 4000×3000 photo
        // with left 999.6 and width 2000.2: x=1000 and w=2000, and w can be at most
        // 4000−1000=3000, so `createBitmap` never reads past an edge.
        int x = clamp(Math.round(crop.left), 0, base.getWidth() - 1);
        int y = clamp(Math.round(crop.top), 0, base.getHeight() - 1);
        int w = clamp(Math.round(crop.width()), 1, base.getWidth() - x);
        int h = clamp(Math.round(crop.height()), 1, base.getHeight() - y);
        // Since w cannot exceed the width minus x, a full-size w and h imply x and y are 0, so the
        // uncropped flat bitmap is reused without a copy.
        Bitmap finalBitmap = (w == base.getWidth() && h == base.getHeight())
                ? flat : Bitmap.createBitmap(flat, x, y, w, h);
        work.execute(() -> {
            File dir = new File(activity.getCacheDir(), "outgoing");
            if (!dir.isDirectory()) dir.mkdirs();
            // A random name means repeated saves never overwrite an earlier result.
            File out = new File(dir, UUID.randomUUID() + "-edited.jpg");
            boolean ok;
            try (FileOutputStream stream = new FileOutputStream(out)) {
                // `compress` reports failure as false; any exception from opening or writing the
                // stream is treated the same way.
                ok = finalBitmap.compress(Bitmap.CompressFormat.JPEG, 92, stream);
            } catch (Exception e) {
                ok = false;
            }
            // Copied into an effectively final local so the UI-thread lambda can capture it.
            boolean success = ok;
            activity.runOnUiThread(() -> {
                // `saving` is reset on either outcome. On failure the partial file is deleted and
                // the editor stays open, so Done can be pressed again.
                saving = false;
                if (!success) {
                    out.delete();
                    Toast.makeText(activity, "The edited photo couldn't be saved.", Toast.LENGTH_LONG).show();
                    return;
                }
                dialog.dismiss();
                done.done(out);
            });
        });
    }

    /** Render marks onto a canvas already in image coordinates (also used by the preview board). */
    private void drawMarks(Canvas canvas) {
        // One `Paint` is shared by all marks, so each stroke resets its style, caps and width
        // after a label has changed them.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (Object mark : marks) {
            if (mark instanceof Stroke) {
                Stroke stroke = (Stroke) mark;
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeWidth(stroke.width);
                paint.setColor(stroke.color);
                canvas.drawPath(stroke.path, paint);
            } else {
                // Marks only ever holds strokes and labels, so anything that is not a stroke is
                // drawn as a label.
                drawLabel(canvas, (Label) mark, paint);
            }
        }
    }

    /** Contrasting outline then fill, readable over any photo. */
    private static void drawLabel(Canvas canvas, Label label, Paint paint) {
        paint.setTextSize(label.size);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(label.size * 0.14f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(Color.luminance(label.color) > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawText(label.text, label.x, label.y, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(label.color);
        canvas.drawText(label.text, label.x, label.y, paint);
    }

    /** Text bounds for hit testing and the selection ring; (x,y) is the centred baseline. */
    private static RectF labelBounds(Label label) {
        Paint paint = new Paint();
        paint.setTextSize(label.size);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        float half = paint.measureText(label.text) / 2f + label.size * 0.2f;
        return new RectF(label.x - half, label.y - label.size * 1.05f,
                label.x + half, label.y + label.size * 0.35f);
    }

    // ---- view helpers -----------------------------------------------------------------------

    private TextView button(String text, boolean primary, Runnable action) {
        // Primary buttons are a white pill with black text; the others are a translucent pill with
        // white text.
        TextView button = new TextView(activity);
        button.setText(text);
        button.setTextSize(15);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(primary ? Color.BLACK : Color.WHITE);
        button.setPadding(dp(16), dp(9), dp(16), dp(9));
        button.setBackground(pill(primary ? Color.WHITE : 0x33FFFFFF));
        button.setOnClickListener(v -> action.run());
        return button;
    }

    private GradientDrawable pill(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(20));
        return drawable;
    }

    /**
     * Maps each palette value to a spoken name; anything unlisted, including the last palette
     * entry, gets the default.
     */
    private static String colorName(int c) {
        switch (c) {
            case 0xFFE53935: return "Red";
            case Color.WHITE: return "White";
            case Color.BLACK: return "Black";
            case 0xFFFDD835: return "Yellow";
            case 0xFF43A047: return "Green";
            case 0xFF1E88E5: return "Blue";
            default: return "Purple";
        }
    }

    /**
     * Converts density-independent pixels to whole screen pixels for the current display.
     */
    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics()));
    }

    /**
     * When lo exceeds hi, lo wins; `save` relies on this to keep the crop at least 1 pixel wide
     * and tall.
     */
    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    // ---- data -------------------------------------------------------------------------------

    private static final class Stroke {
        final Path path = new Path();
        final int color;
        final float width;
        Stroke(int color, float width) {
            this.color = color;
            this.width = width;
        }
    }

    /**
     * Text, position and colour stay mutable because edits, drags and undo change the label in
     * place; the size is fixed at creation.
     */
    private static final class Label {
        String text;
        float x, y; // centred baseline
        int color;
        final float size;

        Label(String text, float x, float y, int color, float size) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.color = color;
            this.size = size;
        }
    }

    // ---- board ------------------------------------------------------------------------------

    /** Draws the photo fitted and centred, and turns touches into marks. */
    private final class Board extends View {
        /**
         * `toScreen` fits and centres the photo on the view; `toPhoto` is its inverse and maps
         * touch points into photo pixels. Both are recomputed in every `onDraw`.
         */
        private final Matrix toScreen = new Matrix();
        private final Matrix toPhoto = new Matrix();
        private final Paint dim = new Paint();
        private final Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint handle = new Paint(Paint.ANTI_ALIAS_FLAG);

        private Stroke drawing;
        private Label dragging;
        /**
         * The label's position when the finger went down, restored by cancel and by undo of a
         * drag.
         */
        private float labelX, labelY;
        /** Crop handle being dragged: 0 TL, 1 TR, 2 BR, 3 BL, 4 move, -1 none. */
        private int cropHandle = -1;
        /**
         * A snapshot of the crop taken when a handle is grabbed; it is compared on release to
         * decide whether an undo entry is needed.
         */
        private RectF cropBefore;
        /**
         * Becomes true once the finger has moved more than 6dp from where it went down, and stays
         * true for the rest of that gesture.
         */
        private boolean moved;
        private float downX, downY;

        Board(Activity activity) {
            super(activity);
            dim.setColor(0xB3000000);
            frame.setStyle(Paint.Style.STROKE);
            frame.setColor(Color.WHITE);
            handle.setColor(Color.WHITE);
            setContentDescription("Photo to mark up");
        }

        private float scale() {
            // Fit-inside factor. A 1080×1600 view and a 4000×3000 photo give min(0.27, 0.533) =
            // 0.27. It is 0 before layout, which `onDraw` checks for.
            return Math.min(getWidth() / (float) base.getWidth(),
                    getHeight() / (float) base.getHeight());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float scale = scale();
            if (scale <= 0) return;
            toScreen.setScale(scale, scale);
            // Centres the scaled photo: with the numbers above, x offset = (1080 − 1080)/2 = 0 and
            // y offset = (1600 − 810)/2 = 395.
            toScreen.postTranslate((getWidth() - base.getWidth() * scale) / 2f,
                    (getHeight() - base.getHeight() * scale) / 2f);
            toScreen.invert(toPhoto);
            canvas.save();
            canvas.concat(toScreen);
            canvas.drawBitmap(base, 0, 0, null);
            drawMarks(canvas);
            boolean cropping = mode.equals(CROP);
            float W = base.getWidth(), H = base.getHeight();
            // The area outside the crop is dimmed while cropping, and in other modes whenever any
            // edge sits more than half a pixel inside the photo, so a pending crop stays visible.
            // The four rectangles cover the top, the bottom, and the left and right sides between
            // them.
            if (cropping || crop.left > 0.5f || crop.top > 0.5f
                    || crop.right < W - 0.5f || crop.bottom < H - 0.5f) {
                canvas.drawRect(0, 0, W, crop.top, dim);
                canvas.drawRect(0, crop.bottom, W, H, dim);
                canvas.drawRect(0, crop.top, crop.left, crop.bottom, dim);
                canvas.drawRect(crop.right, crop.top, W, crop.bottom, dim);
            }
            if (cropping) {
                // The canvas is in photo pixels, so on-screen sizes are divided by the scale to
                // keep the frame 2dp wide and the handles 7dp across at any zoom.
                frame.setStrokeWidth(dp(2) / scale);
                canvas.drawRect(crop, frame);
                float r = dp(7) / scale;
                canvas.drawCircle(crop.left, crop.top, r, handle);
                canvas.drawCircle(crop.right, crop.top, r, handle);
                canvas.drawCircle(crop.right, crop.bottom, r, handle);
                canvas.drawCircle(crop.left, crop.bottom, r, handle);
            }
            // The ring appears only in Text mode, and only if the selected label is still in
            // marks.
            if (mode.equals(TEXT) && selected != null && marks.contains(selected)) {
                frame.setStrokeWidth(dp(1.5f) / scale);
                canvas.drawRoundRect(labelBounds(selected), dp(6) / scale, dp(6) / scale, frame);
            }
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // While saving, touches are consumed and ignored, so marks cannot change under the
            // bitmap being written.
            if (saving) return true;
            float[] point = {event.getX(), event.getY()};
            toPhoto.mapPoints(point);
            float x = point[0], y = point[1];
            switch (mode) {
                case DRAW: draw(event, x, y); break;
                case TEXT: text(event, x, y); break;
                default: crop(event, x, y); break;
            }
            invalidate();
            return true;
        }

        private void draw(MotionEvent event, float x, float y) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The stroke width is 0.8% of the longer photo side, for example 32 px on a
                    // 4000-pixel-wide photo.
                    drawing = new Stroke(color,
                            Math.max(base.getWidth(), base.getHeight()) * 0.008f);
                    drawing.path.moveTo(x, y);
                    // A tap without movement still leaves a dot.
                    drawing.path.lineTo(x + 0.1f, y);
                    // Added to marks at touch-down so it shows while being drawn; its undo entry
                    // is recorded only when the gesture ends.
                    marks.add(drawing);
                    lastX = x;
                    lastY = y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (drawing == null) break;
                    // Midpoint smoothing instead of a jagged polyline.
                    drawing.path.quadTo(lastX, lastY, (x + lastX) / 2f, (y + lastY) / 2f);
                    lastX = x;
                    lastY = y;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (drawing != null) {
                        // The smoothed curve stops at the last midpoint, so a final segment
                        // reaches the finger's last position.
                        drawing.path.lineTo(x, y);
                        final Stroke finished = drawing;
                        drawing = null;
                        undo.add(() -> marks.remove(finished));
                    }
                    break;
            }
        }

        private void text(MotionEvent event, float x, float y) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    dragging = null;
                    moved = false;
                    downX = event.getX();
                    downY = event.getY();
                    // Scans from the end of marks, so where labels overlap, the one drawn on top
                    // is picked.
                    for (int i = marks.size() - 1; i >= 0; i--) {
                        if (marks.get(i) instanceof Label
                                && labelBounds((Label) marks.get(i)).contains(x, y)) {
                            dragging = (Label) marks.get(i);
                            break;
                        }
                    }
                    if (dragging != null) {
                        selected = dragging;
                        labelX = dragging.x;
                        labelY = dragging.y;
                    }
                    // Recorded even when no label is hit, because a later drag uses the change
                    // from this point.
                    lastX = x;
                    lastY = y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The 6dp slop is measured in screen pixels from the touch-down point, so
                    // small jitter still counts as a tap.
                    if (Math.hypot(event.getX() - downX, event.getY() - downY) > dp(6)) moved = true;
                    if (dragging != null && moved) {
                        // Moves by the photo-space change since the last applied step, so the
                        // label keeps its offset from the finger.
                        dragging.x += x - lastX;
                        dragging.y += y - lastY;
                        lastX = x;
                        lastY = y;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    final Label held = dragging;
                    dragging = null;
                    // A finished drag records an undo entry that restores the position from
                    // touch-down; a movement on empty photo does nothing.
                    if (held != null && moved) {
                        float fromX = labelX, fromY = labelY;
                        undo.add(() -> {
                            held.x = fromX;
                            held.y = fromY;
                        });
                    } else if (held != null) {
                        // Tap on an existing label: edit it.
                        editLabel(held, held.x, held.y);
                    } else if (!moved) {
                        // Tap on empty photo: new label there.
                        addLabel(x, y);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled drag snaps back to its starting position and records no undo
                    // entry.
                    if (dragging != null && moved) {
                        dragging.x = labelX;
                        dragging.y = labelY;
                    }
                    dragging = null;
                    break;
            }
        }

        private void crop(MotionEvent event, float x, float y) {
            float W = base.getWidth(), H = base.getHeight();
            // The crop never shrinks below 10% of the shorter side (300 px on 4000×3000). Grab
            // slop is 32dp turned into photo pixels, for example 96 screen px at scale 0.27 ≈ 356
            // photo px.
            float minSize = Math.min(W, H) * 0.1f;
            float grabRadius = dp(32) / scale(); // ~32dp of slop, in photo pixels
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    float best = grabRadius;
                    float[][] corners = {{crop.left, crop.top}, {crop.right, crop.top},
                            {crop.right, crop.bottom}, {crop.left, crop.bottom}};
                    cropHandle = -1;
                    for (int i = 0; i < 4; i++) {
                        float distance = (float) Math.hypot(x - corners[i][0], y - corners[i][1]);
                        // Picks the nearest corner within reach; because of `<=`, a later corner
                        // at exactly the same distance wins.
                        if (distance <= best) {
                            best = distance;
                            cropHandle = i;
                        }
                    }
                    // A touch inside the rectangle but away from every corner moves the whole
                    // crop; a touch outside grabs nothing, so the gesture is ignored.
                    if (cropHandle < 0 && crop.contains(x, y)) cropHandle = 4;
                    cropBefore = cropHandle >= 0 ? new RectF(crop) : null;
                    lastX = x;
                    lastY = y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (cropHandle < 0) break;
                    // Deltas are taken step by step from the previous move event, not from
                    // touch-down.
                    float dx = x - lastX, dy = y - lastY;
                    lastX = x;
                    lastY = y;
                    if (cropHandle == 4) {
                        // Move the whole rectangle, clamped inside the photo.
                        dx = Math.max(-crop.left, Math.min(W - crop.right, dx));
                        dy = Math.max(-crop.top, Math.min(H - crop.bottom, dy));
                        crop.offset(dx, dy);
                    } else {
                        // Each corner moves its two adjacent edges. Each edge stays inside the
                        // photo and at least minSize from the opposite edge: with right at 1000
                        // and minSize 300, a left of 800 is held at 700.
                        if (cropHandle == 0 || cropHandle == 3)
                            crop.left = Math.max(0, Math.min(crop.right - minSize, crop.left + dx));
                        if (cropHandle == 1 || cropHandle == 2)
                            crop.right = Math.min(W, Math.max(crop.left + minSize, crop.right + dx));
                        if (cropHandle == 0 || cropHandle == 1)
                            crop.top = Math.max(0, Math.min(crop.bottom - minSize, crop.top + dy));
                        if (cropHandle == 2 || cropHandle == 3)
                            crop.bottom = Math.min(H, Math.max(crop.top + minSize, crop.bottom + dy));
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // An undo entry is recorded only when the rectangle actually changed, so a tap
                    // on the crop leaves the editor unchanged.
                    if (cropBefore != null && !cropBefore.equals(crop)) {
                        final RectF before = cropBefore;
                        undo.add(() -> crop.set(before));
                    }
                    cropHandle = -1;
                    cropBefore = null;
                    break;
            }
        }

        /**
         * The last applied point in photo pixels, shared by the draw, text and crop handlers; each
         * handler resets it at touch-down.
         */
        private float lastX, lastY;
    }
}
