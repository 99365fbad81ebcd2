/*
 * Holds one colour palette entry and lets it be compared by value and passed through a Parcel.
 * writeToParcel and the private Parcel constructor must stay in step. The order is the type
 * ordinal (-1 for null), then a 1/0 flag for whether a colour follows, then the colour only when
 * the flag is 1, then the thumbnail id and the pattern id. The copy constructor takes over every
 * field, so the copy compares equal to its source.
 */
package jp.quatenex.linecamera.android.edit.collage.model;

import android.os.Parcel;
import android.os.Parcelable;

import jp.quatenex.linecamera.android.edit.collage.model.ColorPaletteType.Type;

/**
 * One palette entry: its type, its colour (null where it shows no solid colour), its thumbnail
 * drawable and its pattern drawable (0 where none applies).
 */
public class ColorPaletteProperties implements Parcelable {
	public Type type;
	public Integer color;
	public int thumbResourceId;
	public int patternResourceId;

	public ColorPaletteProperties(Type type, Integer color, int thumbResourceId, int patternResourceId) {
		this.type = type;
		this.color = color;
		this.thumbResourceId = thumbResourceId;
		this.patternResourceId = patternResourceId;
	}

	public ColorPaletteProperties(ColorPaletteProperties other) {
		this(other.type, other.color, other.thumbResourceId, other.patternResourceId);
	}

	private ColorPaletteProperties(Parcel in) {
		int typeIndex = in.readInt();
		// -1 marks a null type; any other value indexes Type.values(), so reordering the Type
		// constants changes what parcelled entries read back as.
		type = typeIndex < 0 ? null : Type.values()[typeIndex];
		// The flag is read first because the colour int is present only when the writer wrote 1;
		// reading it unconditionally would shift the two resource ids that follow.
		color = in.readInt() == 1 ? Integer.valueOf(in.readInt()) : null;
		thumbResourceId = in.readInt();
		patternResourceId = in.readInt();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ColorPaletteProperties)) {
			return false;
		}
		ColorPaletteProperties p = (ColorPaletteProperties) o;
		return type == p.type && thumbResourceId == p.thumbResourceId && patternResourceId == p.patternResourceId
				&& (color == null ? p.color == null : color.equals(p.color));
	}

	@Override
	public int hashCode() {
		return (type == null ? 0 : type.hashCode()) * 31 + (color == null ? 0 : color) + thumbResourceId + patternResourceId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type == null ? -1 : type.ordinal());
		dest.writeInt(color == null ? 0 : 1);
		if (color != null) {
			dest.writeInt(color);
		}
		dest.writeInt(thumbResourceId);
		dest.writeInt(patternResourceId);
	}

	public static final Parcelable.Creator<ColorPaletteProperties> CREATOR = new Parcelable.Creator<ColorPaletteProperties>() {
		@Override
		public ColorPaletteProperties createFromParcel(Parcel in) {
			return new ColorPaletteProperties(in);
		}

		@Override
		public ColorPaletteProperties[] newArray(int size) {
			return new ColorPaletteProperties[size];
		}
	};
}
