/*
 * Three int colour constants for free-draw outlines and the preview fill, used as given.
 */
package jp.quatenex.linecamera.android.crop.view;

public class FreeDrawConst {

	public static final int RELATED_LINE_COLOR = 0x7F01002A; // ペン用自身の周りの輪郭線の色

	public static final int NORMAL_LINE_COLOR = 0x7F010043; // ペン用その他のオブジェクトの輪郭線の色

	public static final int PREVIEW_PAINT_COLOR = 0x7F010004; // プレビュー用塗りの表示色
}
