/*
 * Holds one text item's lines, font path, size and its colour, stroke and outline settings. The
 * constructors replace a null list, font path or picker type with an empty list, an empty string
 * or FILL_PALETTE, so equals and hashCode can call methods on those fields directly. equals and
 * hashCode cover every field except type, so two items that differ only in picker type count as
 * equal and hash alike.
 */
package jp.quatenex.linecamera.android.edit.model;

import android.graphics.Color;

import java.io.Serializable;
import java.util.ArrayList;

import jp.quatenex.linecamera.android.edit.text.TextColorCtrl.ColorPickerType;

public class TextInfo implements Serializable {
    private static final long serialVersionUID = -4145402498690180597L;
    /**
     * Default for both widths, used by the no-argument and five-argument constructors when no
     * width is passed.
     */
    public static final float DEFAULT_WIDTH_VALUE = -1;
    public ArrayList<String> textList = new ArrayList<String>();
    public String textFontPath = "";
    public float textSize = 0;
    public int textColor = Color.BLACK;
    public float textStrokeWidth = DEFAULT_WIDTH_VALUE;
    public float textOutlineWidth = DEFAULT_WIDTH_VALUE;
    public int textOutlineColor = Color.TRANSPARENT;
    public ColorPickerType type = ColorPickerType.FILL_PALETTE;

    public TextInfo(ArrayList<String> textList, String textFontPath, float textSize, int textColor, float textStrokeWidth, float outlineWidth, int outlineColor, ColorPickerType type) {
        this.textList = textList == null ? new ArrayList<String>() : textList;
        this.textFontPath = textFontPath == null ? "" : textFontPath;
        this.textSize = textSize;
        this.textColor = textColor;
        this.textStrokeWidth = textStrokeWidth;
        this.textOutlineWidth = outlineWidth;
        this.textOutlineColor = outlineColor;
        this.type = type == null ? ColorPickerType.FILL_PALETTE : type;
    }

    /**
     * Copies another item field by field, but textList is the same list object rather than a copy,
     * so adding lines through either item changes both. A null argument leaves every field at its
     * initializer value.
     */
    public TextInfo(TextInfo otherInfo) {
        if (otherInfo != null) {
            this.textList = otherInfo.textList == null ? new ArrayList<String>() : otherInfo.textList;
            this.textFontPath = otherInfo.textFontPath == null ? "" : otherInfo.textFontPath;
            this.textSize = otherInfo.textSize;
            this.textStrokeWidth = otherInfo.textStrokeWidth;
            this.textColor = otherInfo.textColor;
            this.textOutlineWidth = otherInfo.textOutlineWidth;
            this.textOutlineColor = otherInfo.textOutlineColor;
            this.type = otherInfo.type == null ? ColorPickerType.FILL_PALETTE : otherInfo.type;
        }
    }

    public TextInfo() {
        this(null, null, 0, Color.BLACK, DEFAULT_WIDTH_VALUE, DEFAULT_WIDTH_VALUE, Color.TRANSPARENT, null);
    }

    /**
     * Delegates with default widths and a transparent outline, so only fill colour and picker type
     * are set.
     */
    public TextInfo(ArrayList<String> textList, String textFont, float textSize, int textColor, ColorPickerType type) {
        this(textList, textFont, textSize, textColor, DEFAULT_WIDTH_VALUE, DEFAULT_WIDTH_VALUE, Color.TRANSPARENT, type);
    }


    /**
     * Uses an empty string rather than null so equals and hashCode keep working.
     */
    public void resetTextFontPath() {
        this.textFontPath = "";
    }

    /**
     * Replaces the colour and width settings in one call; textList, font path and size stay
     * unchanged.
     */
    public void setInfo(int color, float strokeWidth, float outlineWidth, int outlineColor, ColorPickerType type) {
        this.textColor = color;
        this.textStrokeWidth = strokeWidth;
        this.textOutlineWidth = outlineWidth;
        this.textOutlineColor = outlineColor;
        this.type = type;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof TextInfo)) {
            return false;
        }
        TextInfo target = (TextInfo) obj;
        return this.compare(target);
    }

    @Override
    public int hashCode() {
        // Mixes the same fields as compare and leaves out type as compare does, so equal objects
        // get equal hashes.
        int result = textList.hashCode();
        result = 31 * result + textFontPath.hashCode();
        result = 31 * result + floatHash(textSize);
        result = 31 * result + textColor;
        result = 31 * result + floatHash(textStrokeWidth);
        result = 31 * result + floatHash(textOutlineWidth);
        result = 31 * result + textOutlineColor;
        return result;
    }

    private static int floatHash(float value) {
        // value == 0f is also true for -0f, so both zeros hash to 0. compare treats them as equal
        // under ==, and Float.floatToIntBits alone would give them different bits.
        return value == 0f ? 0 : Float.floatToIntBits(value);
    }

    private boolean compare(TextInfo info) {
        // Floats are compared with ==, which matches floatHash's handling of the two zeros.
        return  this.textList.equals(info.textList) &&
                this.textFontPath.equals(info.textFontPath) &&
                this.textSize == info.textSize &&
                this.textColor == info.textColor &&
                this.textStrokeWidth == info.textStrokeWidth &&
                this.textOutlineWidth == info.textOutlineWidth &&
                this.textOutlineColor == info.textOutlineColor;
    }
}
