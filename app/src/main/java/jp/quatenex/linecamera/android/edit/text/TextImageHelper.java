/*
 * Renders text stamps into bitmaps. getRenderScale turns the photo's pixel width and the width it
 * is shown at into a factor from 1 to 4. makeFillPaint, getPadding and measure size a bitmap at
 * that factor, and draw paints each line centred, outline first. getExpectedBitmapSize runs the
 * same paint and measure steps as draw, so its size matches the bitmap draw makes. saveToCache
 * puts the result in the memory cache and the file cache.
 */
package jp.quatenex.linecamera.android.edit.text;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.io.File;
import java.util.List;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.linecamera.android.edit.helper.MyStampHelper;
import jp.quatenex.linecamera.android.edit.helper.MyTextStampHelper;
import jp.quatenex.linecamera.android.edit.model.Size;
import jp.quatenex.linecamera.android.edit.model.TextInfo;
import jp.quatenex.linecamera.android.edit.model.TextTabType;
import jp.quatenex.linecamera.android.resource.model.font.TextHistory;

/**
 * Draws a text stamp: the lines of a TextInfo in its font, fill colour, thickness and outline,
 * on a transparent bitmap. The bitmap is drawn at the resolution of the photo (so it stays sharp
 * when the picture is saved); displayScale is the stamp scale that shows it on screen at the size
 * it was typed.
 */
public class TextImageHelper {

    static final float MAX_RENDER_SCALE = 4f;
    /**
     * Shared by all instances and raised under a class lock, so two keys made in the same
     * millisecond still differ.
     */
    private static int uriCounter = 0;

    /** A drawn text bitmap and the scale the stamp shows it at. */
    public static class DisplayScaleBitmap {
        public final SafeBitmap safeBitamp;
        public final float displayScale;

        DisplayScaleBitmap(SafeBitmap safeBitamp, float displayScale) {
            this.safeBitamp = safeBitamp;
            this.displayScale = displayScale;
        }
    }

    private final Context context;

    public TextImageHelper(Context context) {
        this.context = context;
    }

    /** True for null, empty, or only white space (full-width spaces too). */
    public static boolean isBlank(String text) {
        if (text == null) {
            return true;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Both tests are needed: isWhitespace covers tabs and line breaks, isSpaceChar covers
            // Unicode space separators such as the full-width space.
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
                return false;
            }
        }
        return true;
    }

    /** Pixels of the photo per pixel on screen, from 1 to MAX_RENDER_SCALE. */
    float getRenderScale(Rect margin, int originImgPixelSize) {
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // A null margin means the photo is shown across the whole screen width.
        int shownWidth = screenWidth - (margin == null ? 0 : margin.left + margin.right);
        if (originImgPixelSize <= 0 || shownWidth <= 0) {
            return 1f;
        }
        // Example: a 4000 px photo shown in 1080 − 40 = 1040 px gives 3.85; 5000 px would give
        // 4.81 and is clamped to 4; a photo narrower than that width gets 1.
        float scale = originImgPixelSize / (float) shownWidth;
        return Math.max(1f, Math.min(MAX_RENDER_SCALE, scale));
    }

    public Size getExpectedBitmapSize(TextInfo textInfo, Rect margin, int originImgPixelSize) {
        float renderScale = getRenderScale(margin, originImgPixelSize);
        Paint paint = makeFillPaint(textInfo, renderScale);
        return measure(textInfo.textList, paint, getPadding(textInfo, renderScale));
    }

    public DisplayScaleBitmap makeTextBitmap(TextInfo textInfo, Rect margin, int originImgPixelSize) {
        float renderScale = getRenderScale(margin, originImgPixelSize);
        // displayScale is the inverse, so at renderScale 2 the bitmap is twice the typed size and
        // the stamp shows it at 0.5.
        return new DisplayScaleBitmap(draw(textInfo, renderScale), 1f / renderScale);
    }

    /** Draws again for a colour change, at the same resolution as makeTextBitmap. */
    public SafeBitmap makeTextBitmapForTextThread(TextInfo textInfo, Rect margin, int originImgPixelSize) {
        // Uses the same render scale as makeTextBitmap, so the redrawn bitmap has the same pixel
        // size and the stamp's displayScale still fits.
        return draw(textInfo, getRenderScale(margin, originImgPixelSize));
    }

    /** The result the text screens hand back to the editor. */
    public Intent getNewIntent(String uri, float displayScale, int width, int height, TextInfo textInfo, TextTabType textTabType) {
        Intent intent = new Intent();
        intent.putExtra("textTabType", textTabType);
        intent.putExtra("bitmapUri", uri);
        intent.putExtra("stampScale", displayScale);
        intent.putExtra("bitmapWidth", width);
        intent.putExtra("bitmapHeight", height);
        intent.putExtra("textInfo", textInfo);
        return intent;
    }

    /**
     * Keeps the bitmap in the memory cache and writes it to the file cache; a text typed anew
     * (fromTextInputActivity) is also added to the text history.
     */
    public void saveToCache(final SafeBitmap safeBitmap, TextHistory textHistory, float displayScale, boolean fromTextInputActivity,
                            MyStampHelper.OnMyStampSaveCompletedListener listener) {
        // The memory cache gets the bitmap on both paths below.
        MyStampHelper.addSafeBitmapToMemoryCache(safeBitmap);
        if (fromTextInputActivity) {
            MyTextStampHelper.save(context, safeBitmap, textHistory, true, listener);
        } else {
            // On this path the listener is called at once, with the result of the file cache
            // write.
            boolean saved = MyStampHelper.saveToFileCache(safeBitmap, true);
            if (listener != null) {
                listener.onSaveCompleted(saved);
            }
        }
    }

    private SafeBitmap draw(TextInfo textInfo, float renderScale) {
        // The key is made before drawing, so the out-of-memory result carries one too.
        String uri = newUri();
        try {
            Paint fill = makeFillPaint(textInfo, renderScale);
            float padding = getPadding(textInfo, renderScale);
            Size size = measure(textInfo.textList, fill, padding);
            // ARGB_8888 keeps the area around the glyphs transparent.
            Bitmap bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint.FontMetrics fm = fill.getFontMetrics();
            float lineHeight = fm.descent - fm.ascent;
            Paint outline = null;
            // An outline is drawn only when its width is positive and its colour is not fully
            // transparent.
            if (textInfo.textOutlineWidth > 0 && Color.alpha(textInfo.textOutlineColor) != 0) {
                outline = new Paint(fill);
                outline.setStyle(Paint.Style.STROKE);
                outline.setStrokeJoin(Paint.Join.ROUND);
                outline.setColor(textInfo.textOutlineColor);
                // A stroke is centred on the glyph edge, so twice the scaled outline width puts
                // that much outside the fill's own stroke; example: stroke 0, outline 3, scale 2
                // gives a 12 px stroke, 6 px beyond the fill.
                outline.setStrokeWidth(fill.getStrokeWidth() + textInfo.textOutlineWidth * 2 * renderScale);
            }
            List<String> lines = textInfo.textList;
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i) == null ? "" : lines.get(i);
                // Centres each line; a 120 px line in a 200 px bitmap starts at x 40.
                float x = (size.width - fill.measureText(line)) / 2f;
                float y = padding + i * lineHeight - fm.ascent;
                // The outline goes first so the fill covers its inner half.
                if (outline != null) {
                    canvas.drawText(line, x, y, outline);
                }
                canvas.drawText(line, x, y, fill);
            }
            return new SafeBitmap(bitmap, uri);
        } catch (OutOfMemoryError e) {
            return new SafeBitmap(null, uri);
        }
    }

    private Paint makeFillPaint(TextInfo textInfo, float renderScale) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(getTypeface(textInfo.textFontPath));
        // The size is floored at 1 before scaling, so a zero or negative size still gives a paint
        // that can be measured.
        paint.setTextSize(Math.max(1f, textInfo.textSize) * renderScale);
        paint.setColor(textInfo.textColor);
        float strokeWidth = Math.max(0f, textInfo.textStrokeWidth) * renderScale;
        // FILL_AND_STROKE thickens the glyphs by the stroke width; with no stroke the text is only
        // filled.
        paint.setStyle(strokeWidth > 0 ? Paint.Style.FILL_AND_STROKE : Paint.Style.FILL);
        paint.setStrokeWidth(strokeWidth);
        return paint;
    }

    private float getPadding(TextInfo textInfo, float renderScale) {
        // Room on each side for the stroke and the outline plus 2 px; stroke 1, outline 3, scale 2
        // gives 2 + 6 + 2 = 10.
        return Math.max(0f, textInfo.textStrokeWidth) * renderScale + Math.max(0f, textInfo.textOutlineWidth) * renderScale + 2f;
    }

    private Size measure(List<String> lines, Paint paint, float padding) {
        // Starting at 1 keeps the bitmap at least one pixel wide plus padding when every line is
        // empty.
        float maxWidth = 1;
        for (String line : lines) {
            maxWidth = Math.max(maxWidth, paint.measureText(line == null ? "" : line));
        }
        Paint.FontMetrics fm = paint.getFontMetrics();
        float lineHeight = fm.descent - fm.ascent;
        // An empty list is still measured as one line, so the bitmap has a height.
        int count = Math.max(1, lines.size());
        // Rounded up so a fractional width or height does not clip the last pixel column or row.
        return new Size((int) Math.ceil(maxWidth + padding * 2), (int) Math.ceil(lineHeight * count + padding * 2));
    }

    private static Typeface getTypeface(String fontPath) {
        // A missing, empty or non-file path, or a font file that fails to load, falls back to the
        // default typeface.
        if (fontPath != null && fontPath.length() > 0 && new File(fontPath).isFile()) {
            try {
                return Typeface.createFromFile(fontPath);
            } catch (RuntimeException e) {
                return Typeface.DEFAULT;
            }
        }
        return Typeface.DEFAULT;
    }

    private static synchronized String newUri() {
        uriCounter++;
        // Each key joins the clock and the counter, prefixed so text bitmaps are told apart by
        // name.
        return "myStamp_text_" + System.currentTimeMillis() + "_" + uriCounter;
    }
}
