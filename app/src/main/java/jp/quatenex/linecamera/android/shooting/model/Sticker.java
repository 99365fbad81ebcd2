/*
 * Holds one sticker (its draw items, ids, dates, download kind) and computes where each item's
 * quad lands on screen. Builder assembles a Sticker, taking an id from a counter shared by every
 * Builder unless one was given. setItems derives the face count and skin flag from the items.
 * DrawType then places each item using face data and the nested location and anchor enums. URL
 * helpers join the CDN base with the id, date or thumbnail name.
 */
package jp.quatenex.linecamera.android.shooting.model;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.linecorp.b612.android.filter.oasis.filter.effectFilter.FilterOasisEffectFilter;
import com.linecorp.b612.android.filter.oasis.filter.live.BuiltInSticker;
import com.linecorp.b612.android.filter.oasis.filter.live.StickerFilter;
import com.linecorp.b612.android.filter.oasis.filter.live.VertexInfo;
import com.linecorp.b612.android.filter.oasis.utils.GLMatrix;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.util.ClassUtil;
import jp.quatenex.linecamera.android.resource.helper.ServerTypeHelper;
import jp.quatenex.linecamera.android.shooting.controller.FaceData;

public class Sticker {

	/**
	 * Builder treats -1 as "assign the next id", so a Sticker built with this value keeps id 0.
	 */
	public static long INVALID_ID = 0;
	public static final int REPEAT_MAX = 10000;

	public long stickerId = INVALID_ID;
	public String name;
	/**
	 * Assign through setItems rather than directly, or faceCount and hasSkin go stale.
	 */
	public List<StickerItem> items = new ArrayList<StickerItem>();
	public EncryptType stickerType = EncryptType.NONE;

	private boolean hasSkin;
	/**
	 * One more than the highest faceIdx among the items, never below 1; it is the modulus in
	 * getEffectiveFaceIdx.
	 */
	private int faceCount = 1;

	public String thumbnail;
	public int thumbnailResId;

	/**
	 * Depth where buildFaceVertex places the quad before projection; zeroZ / near gives the 2.5
	 * pre-scale used there.
	 */
	public static float zeroZ = 2.5f;
	public static float near = 1.0f;

	public long modifiedDate;
	public Date newmarkEndDate = NULL_DATE;
	public int minAndroidVersionCode = DEFAULT_MIN_ANDORID_VERSION_CODE;

	public boolean blendOff;
	public int maxFrameCount = 720;

	public DownloadType downloadType = DownloadType.MANUAL;

	// constants
	static final int DEFAULT_MIN_ANDORID_VERSION_CODE = 104;
	static Date NULL_DATE = new Date(0);

	/**
	 * Given an explicit id, so building it leaves the shared counter untouched.
	 */
	public static Sticker NULL = new Builder()
		.stickerId(INVALID_ID)
		.newmarkEndDate(NULL_DATE).build();

	/**
	 * Entries without stickerId take successive values of Builder.baseStickerId in array order.
	 * All four get DownloadType.RESOURCE through the private constructor.
	 */
	public static Sticker [] stickers = {
		new Builder()
			.name("test")
			.item(new StickerItem.Builder()
				.drawType(DrawType.FACE)
				.resourceId(R.drawable.camera_draw_pattern30)
				.scale(1.0f).columnCount(1).rowCount(1).build())
			.build(),
		new Builder()
			.name("skin")
		.item(new StickerItem.Builder()
			.drawType(DrawType.FACE_SKIN)
			.resourceId(R.drawable.oddeyes)
			.faceVertices("0.056,0.437,0.06,0.525,0.0813333333333333,0.615,0.113333333333333,0.705,0.176,0.795,0.248,0.862,0.341333333333333,0.912,0.414666666666667,0.942,0.5,0.957,0.589333333333333,0.943,0.661698,0.900046,0.766666666666667,0.844,0.838666666666667,0.777,0.881333333333333,0.696,0.914666666666667,0.599,0.938666666666667,0.512,0.949333333333333,0.448,0.105333333333333,0.16,0.182666666666667,0.042,0.248,0.047,0.3,0.051,0.368,0.057,0.601333333333333,0.069,0.666666666666667,0.062,0.737333333333333,0.06,0.798666666666667,0.062,0.876,0.176,0.501333333333333,0.485,0.5,0.537,0.501333333333333,0.589,0.504,0.635,0.434666666666667,0.689,0.469333333333333,0.694,0.506666666666667,0.699,0.54,0.697,0.577333333333333,0.687,0.229333333333333,0.458,0.262666666666667,0.441,0.34,0.444,0.377333333333333,0.464,0.337333333333333,0.481,0.264,0.482,0.624,0.466,0.657333333333333,0.443,0.738666666666667,0.443,0.774666666666667,0.46,0.737333333333333,0.482,0.662666666666667,0.484,0.346666666666667,0.768,0.408,0.755,0.456,0.737,0.506666666666667,0.741,0.548,0.735,0.592,0.749,0.661333333333333,0.773,0.626666666666667,0.804,0.584,0.828,0.518666666666667,0.837,0.465333333333333,0.833,0.409333333333333,0.815,0.436,0.777,0.506666666666667,0.774,0.58,0.776,0.58,0.778,0.505333333333333,0.78,0.434666666666667,0.779")
			.build())
		.build(),

		new Builder()
		.name("multi face")
			.item(new StickerItem.Builder()
				.resourceId(R.drawable.camera_draw_pattern30)
				.columnCount(1).rowCount(1).build())
			.item(new StickerItem.Builder()
				.resourceId(R.drawable.camera_draw_pattern26)
				.faceIdx(1)
				.columnCount(1).rowCount(1).build())
			.item(new StickerItem.Builder()
					.resourceId(R.drawable.camera_draw_pattern31)
					.faceIdx(2)
					.columnCount(1).rowCount(1).build())
			.build(),
		new Builder()
			.name("bg")
			.item(new StickerItem.Builder()
				.drawType(DrawType.BACKGROUND)
				.resourceId(R.drawable.camera_draw_pattern30)
				.scale(1.0f).columnCount(1).rowCount(1).build())
			.build(),
	};

	public enum DownloadType {
		AUTO, MANUAL, RESOURCE;

		public boolean isManual() {
			return MANUAL.equals(this);
		}

		public boolean isResource() {
			return RESOURCE.equals(this);
		}
	}

	public enum EncryptType {
		NONE, PNG;

		public boolean isZipPassword() {
			return this == PNG;
		}
	}

	/**
	 * The ordinal is the index into FaceData.positions in buildFaceVertex, so reordering constants
	 * changes which position each one reads. p1 to p4 are point indices and scale defaults to
	 * 0.33.
	 */
	public enum FaceLocationType {
		FACE(new Builder().p1(27).scale(1.4f)),
		FACE_CENTER(new Builder().p1(29).scale(1.4f)),
		EYES_CENTER(new Builder().p1(27).scale(1.4f)),

		EYE_LT(new Builder().p1(37).p2(38)),
		/**
		 * The constructor also sets EYE_LT.pair back to EYE_RT; this works only because the
		 * partner is declared earlier.
		 */
		EYE_RT(new Builder().p1(43).p2(44).pair(EYE_LT)),

		EYE_LB(new Builder().p1(40).p2(41)),
		EYE_RB(new Builder().p1(46).p2(47).pair(EYE_LB)),

		NOSE_L(new Builder().p1(34).p2(35)),
		NOSE_R(new Builder().p1(31).p2(32).pair(NOSE_L)),

		MOUTH(new Builder().p1(61).p2(64).p3(48).p4(54).scale(1.0f)),

		EYEBROW_L(new Builder().p1(19).p2(19)),
		EYEBROW_R(new Builder().p1(24).p2(24).pair(EYEBROW_L)),

		MOUTH_T(new Builder().p1(51).p3(48).p4(54).scale(1.0f)),
		MOUTH_B(new Builder().p1(57).p3(48).p4(54).scale(1.0f)),
		CHIN(new Builder().p1(8).scale(1.4f)),
		;

		public int p1, p2, p3, p4;
		public float scale;
		public FaceLocationType pair;

		FaceLocationType(Builder builder) {
			p1 = builder.p1;
			p2 = builder.p2;
			p3 = builder.p3;
			p4 = builder.p4;
			pair = builder.pair;
			if(pair != null) {
				pair.pair = this;
			}
			scale = builder.scale;
		}

		/**
		 * Facing front, or without a pair, the result is the constant's own index; otherwise it is
		 * the partner's. For example EYE_LT.getP1(false) returns EYE_RT.p1, 43.
		 */
		public int getP1(boolean facingFront) {
			return pair == null || facingFront ? p1 : pair.p1;
		}

		public int getP2(boolean facingFront) {
			return pair == null || facingFront ? p2 : pair.p2;
		}

		public boolean isFace() {
			return FACE == this;
		}

		public static final class Builder {
			private int p1;
			private int p2;
			private int p3 = 36;
			private int p4 = 45;
			public FaceLocationType pair;
			private float scale = 0.33f;

			public Builder() {
			}

			/**
			 * Also copies the value into p2, so p2(...) must come after p1(...) to differ.
			 */
			public Builder p1(int val) {
				p1 = val;
				p2(val);
				return this;
			}

			public Builder p2(int val) {
				p2 = val;
				return this;
			}

			public Builder p3(int val) {
				p3 = val;
				return this;
			}

			public Builder p4(int val) {
				p4 = val;
				return this;
			}

			public Builder pair(FaceLocationType val) {
				pair = val;
				return this;
			}

			public Builder scale(float val) {
				scale = val;
				return this;
			}

		}
	}

	/**
	 * Offsets are fractions of the quad size, and the vertex builders negate them. For LEFT,
	 * -(-0.5) moves the quad right by half its width, so its left edge sits at the old center.
	 */
	public enum AnchorType {
		CENTER(new Builder()),
		LEFT(new Builder().translateX(-0.5f)),
		RIGHT(new Builder().translateX(0.5f)),
		TOP(new Builder().translateY(0.5f)),
		BOTTOM(new Builder().translateY(-0.5f))
		;

		public float translateX;
		public float translateY;
		AnchorType(Builder builder) {
			translateX = builder.translateX;
			translateY = builder.translateY;
		}

		public static final class Builder {
			private float translateX;
			private float translateY;

			public Builder() {
			}

			public Builder translateX(float val) {
				translateX = val;
				return this;
			}

			public Builder translateY(float val) {
				translateY = val;
				return this;
			}

		}
	}

	/**
	 * Only FACE and BACKGROUND override buildVertex. BUILT_IN and FACE_SKIN fall through to the
	 * empty base method and are not placed here.
	 */
	public enum DrawType {
		FACE {
			@Override
			public void buildVertex(StickerFilter f, VertexInfo v, StickerItem item, FaceData fd) {
				buildFaceVertex(f, v, item, fd);
			}
		},
		BACKGROUND {
			@Override
			public void buildVertex(StickerFilter f, VertexInfo v, StickerItem item, FaceData fd) {
				// Reuses the filter's shared Matrix, so reset() must clear the previous item's
				// transform first.
				Matrix m = f.matrix;
				m.reset();
				float sx = item.scale;
				// Example: scale 1, equal scaleX and scaleY, a square vertex and viewRatio 0.75
				// give sx 1 and sy 0.75.
				float sy = f.viewRatio * item.scale * item.scaleY / item.scaleX * v.vertex.width() / v.vertex.height();
				m.postScale(sx, sy, v.vertex.centerX(), v.vertex.centerY());
				m.postTranslate(-v.vertex.width() * item.anchorType.translateX * sx,
					-v.vertex.height() * item.anchorType.translateY * sy);
				// Both offsets are measured in vertex widths, and translateY is negated.
				m.postTranslate(v.vertex.width() * item.translateX, -v.vertex.width() * item.translateY);
				v.buildVertex();
				// The mapping runs between buildVertex and commitVertex on v8; keep this order.
				m.mapPoints(v.v8);
				v.commitVertex();
			}
		},
		BUILT_IN,
		FACE_SKIN,
		;

		public boolean isBackground() {
			return BACKGROUND.equals(this);
		}

		public void buildVertex(StickerFilter f, VertexInfo v, StickerItem item, FaceData data) {

		}

		/**
		 * Two passes over v16. The first positions, rotates and scales the quad at the face. The
		 * second recentres it and applies a perspective frustum.
		 */
		void buildFaceVertex(StickerFilter f, VertexInfo v, StickerItem item, FaceData fd) {
			GLMatrix gm = f.gm;

			float viewRatio = f.viewRatio;
			gm.reset();

			FaceLocationType locationType = item.getEffectiveFaceLocationType();

			// Indexed by the location type's ordinal.
			FaceData.FacePosition pos = fd.positions[locationType.ordinal()];

			// Example: radius 0.1 and viewRatio 1 give width 0.2; with scaleX 1 the quad is 0.2
			// wide around the center.
			float width = 2 * pos.radius * viewRatio;
			float sx = width * item.scaleX;
			float sy = width * item.scaleY;

			// x is multiplied by viewRatio here and divided back out by the final postScale.
			RectF rectF = new RectF(pos.center.x * viewRatio, pos.center.y,
					pos.center.x * viewRatio, pos.center.y);

			rectF.inset(-sx / 2, -sy / 2);
			v.vertex.set(rectF);

			PointF center = new PointF(rectF.centerX(), rectF.centerY());

			// The item offset is divided by item.scale because the later postScale multiplies it
			// back, leaving item.translateX * width. The anchor term is not divided, so it grows
			// with item.scale.
			gm.postTranslate(-width * item.anchorType.translateX * item.scaleX + item.translateX * width / item.scale,
					-width * item.anchorType.translateY * item.scaleY
							- item.translateY * width / item.scale, 0);

			// Only the FACE location is lifted further by fd.faceY.
			if (locationType.isFace()) {
				gm.postTranslate(0, -width * fd.faceY / item.scale, 0);
			}

			gm.postTranslate(-center.x, -center.y, 0);

			gm.postRotate(fd.relativePitch, 1, 0, 0);
			gm.postRotate(-fd.relativeYaw, 0, 1, 0);
			gm.postRotate(fd.mirrorRoll, 0, 0, 1);

			gm.postScale(item.scale, item.scale, 1.0f);
			gm.postTranslate(center.x, center.y, 0);

			gm.postScale(1 / viewRatio, 1, 1);

			v.buildVertex();
			gm.mapPoints(v.v16);
			v.buildCenter(center);

			float z = zeroZ;
			// Pre-scaling x and y by zeroZ / near (2.5) offsets the shrink the frustum's depth
			// divide applies at z = -2.5 with near 1.
			float scaleZ = z / near;

			gm.reset();
			gm.postTranslate(-center.x, -center.y, 0f);
			gm.postTranslate(0, 0, -z);
			gm.postScale(scaleZ, scaleZ, 1);
			gm.postFrustum(-1, 1, -1, 1, near, 30);
			// The shift back is multiplied by scaleZ to match the factor applied to the other
			// coordinates.
			gm.postTranslate(center.x * scaleZ, center.y * scaleZ, 0f);

			gm.mapPoints(v.v16);
		}

		public boolean isBuiltIn() {
			return BUILT_IN == this;
		}

		public boolean isSkin() {
			return FACE_SKIN == this;
		}
	}

	/**
	 * Leaves downloadType MANUAL; only the Builder path sets RESOURCE.
	 */
	public Sticker() {
	}

	private Sticker(Builder builder) {
		downloadType = DownloadType.RESOURCE;
		setItems(builder.items);
		name = builder.name;
		thumbnailResId = builder.thumbnailResId;
		thumbnail = builder.thumbnail;
		blendOff = builder.blendOff;
		newmarkEndDate = builder.newmarkEndDate;
		stickerId = builder.stickerId;
		minAndroidVersionCode = builder.minAndroidVersionCode;
	}

	/**
	 * Wraps a detected face index onto the sticker's faces. Example: the "multi face" sample has
	 * faceIdx 0 to 2, so faceCount is 3 and face 4 maps to item face 1.
	 */
	public int getEffectiveFaceIdx(int faceIdx) {
		return faceIdx % faceCount;
	}

	public final static class Builder {

		/**
		 * -1 means unset; build() then assigns the next counter value.
		 */
		private long stickerId = -1;
		private List<StickerItem> items = new ArrayList<>();
		private String name;
		private String thumbnail;
		private int thumbnailResId;
		private int minAndroidVersionCode = DEFAULT_MIN_ANDORID_VERSION_CODE;
		/**
		 * Shared by every Builder; build() increments before use, so the first auto id is 10001.
		 */
		static long baseStickerId = 10000;
		private boolean blendOff;
		public Date newmarkEndDate = NULL_DATE;

		public Builder stickerId(long val) {
			stickerId = val;
			return this;
		}

		public Builder item(StickerItem val) {
			items.add(val);
			return this;
		}

		/**
		 * Keeps the caller's list itself, so later item() calls add to that list, and the Sticker
		 * holds it too.
		 */
		public Builder items(List<StickerItem> val) {
			items = val;
			return this;
		}

		public Builder name(String val) {
			name = val;
			return this;
		}

		public Builder thumbnail(String val) {
			thumbnail = val;
			return this;
		}

		public Builder thumbnailResId(int val) {
			thumbnailResId = val;
			return this;
		}

		public Builder minAndroidVersionCode(int val) {
			minAndroidVersionCode = val;
			return this;
		}

		/**
		 * Sets blendOff despite the method name.
		 */
		public Builder debug(boolean val) {
			blendOff = val;
			return this;
		}

		public Builder newmarkEndDate(Date val) {
			newmarkEndDate = val;
			return this;
		}

		public Sticker build() {

			if (stickerId == -1) {
				baseStickerId++;
				stickerId = baseStickerId;
			}
			return new Sticker(this);
		}

	}

	/**
	 * An empty list yields faceCount 1 and hasSkin false; a null list throws NullPointerException
	 * in the loop. Example: faceIdx values 0, 1 and 2 give faceCount 3.
	 */
	public void setItems(List<StickerItem> items) {
		this.items = items;
		faceCount = 1;
		hasSkin = false;
		for (StickerItem item : items) {
			faceCount = Math.max(faceCount, item.faceIdx + 1);
			hasSkin = hasSkin || item.drawType.isSkin();
		}
	}

	public boolean hasSkin() {
		return hasSkin;
	}

	public String getDownloadUrl() {
		float deviceScale = AppPreferenceAsyncImpl.instance().getDeviceLevel().stickerScale;
		// Going through the float's String form keeps 1.5f as exactly 15 tenths. Extra digits are
		// truncated, so 1.25 becomes 12.
		int scaledTenths = new BigDecimal(String.valueOf(deviceScale)).movePointRight(1).intValue();
		// The two %d digits join without a separator. Example: id 10001, modifiedDate 0 and scale
		// 1.5 give "sticker/proto/10001_0_15.zip" after the CDN base.
		return String.format("%ssticker/proto/%d_%d_%d%d.zip",
			ServerTypeHelper.getCDNServer(), stickerId, modifiedDate,
			scaledTenths / 10, scaledTenths % 10);

	}

	/**
	 * The first BUILT_IN item wins, and its resourceName must equal a BuiltInSticker constant name
	 * or Enum.valueOf throws. With no built-in item the result is FilterOasisEffectFilter.NULL.
	 */
	public FilterOasisEffectFilter buildEffectFilter() {

		for (StickerItem item : items) {
			if (item.drawType.isBuiltIn()) {
				return ClassUtil.newInstance(
					BuiltInSticker.valueOf(item.resourceName).cls);
			}
		}

		return FilterOasisEffectFilter.NULL;
	}

	/**
	 * A null thumbnail appends the text "null", as StringBuilder does.
	 */
	public String thumbnailUrl() {
		StringBuilder sb = new StringBuilder(ServerTypeHelper.getCDNServer());
		sb.append("sticker/proto/").append(thumbnail);
		return sb.toString();
	}
}
