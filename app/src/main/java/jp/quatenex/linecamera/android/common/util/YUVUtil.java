/*
 * Converts an ARGB bitmap to an NV21 byte array: a full-resolution Y plane followed by interleaved
 * V/U pairs sampled on even rows. getNV21 sizes the buffer, and encodeYUV420SP fills it using
 * isYuvPoint to pick chroma sample positions.
 */
package jp.quatenex.linecamera.android.common.util;

import android.graphics.Bitmap;

public class YUVUtil {
	/**
	 * ARGBのBitmapデータをYUV420SP(NV21)に変換して返します。 YはY-Planeに保存され、のこりのVUが順に交互にレイアウトされます。
	 * 幅または高さが奇数の場合は、高さを偶数に切り上げたサイズでバッファを確保します。
	 */
	public static byte[] getNV21(int inputWidth, int inputHeight, Bitmap scaled) {

		int[] argb = new int[inputWidth * inputHeight];
		scaled.getPixels(argb, 0, inputWidth, 0, 0, inputWidth, inputHeight);

		byte[] yuv = null;

		if (inputWidth % 2 == 0 && inputHeight % 2 == 0) {
			// For even dimensions, the buffer holds w*h luma bytes plus w*h/2 chroma bytes. For
			// example, 4×4 gives 24 bytes.
			yuv = new byte[inputWidth * inputHeight * 3 / 2];
			encodeYUV420SP(yuv, argb, inputWidth, inputHeight);
		} else {
			int h;

			if (inputHeight % 2 != 0) {
				// For odd sizes, the height is rounded up to even and wa plus wb add the chroma
				// area. For example, 3×3 gives h=4, wh=12, wa=6, wb=0 for 18 bytes, and 5×2 gives
				// wh=10, wa=4, wb=2 for 16 bytes.
				h = (inputHeight + 1) / 2 * 2;
			} else {
				h = inputHeight;
			}

			int wh = inputWidth * h;

			int wb = (wh % 4 + 1) / 2 * 2;
			int wa = wh / 4 * 2;

			yuv = new byte[wh + wa + wb];

			encodeYUV420SP(yuv, argb, inputWidth, inputHeight);
		}

		return yuv;
	}
	static void encodeYUV420SP(byte[] yuv420sp, int[] argb, int width, int height) {
		final int frameSize = width * height;

		int Y, U, V;
		int a, R, G, B;

		int yIndex = 0;
		int uvIndex = frameSize;

		int index = 0;
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				a = (argb[index] & 0xff000000) >> 24;
				R = (argb[index] & 0xff0000) >> 16;
				G = (argb[index] & 0xff00) >> 8;
				B = (argb[index] & 0xff) >> 0;

				// Fixed-point RGB-to-YUV weights scaled by 256. Adding 128 before the shift rounds
				// to nearest, and the result is clamped to 0–255 when stored.
				Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
				U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
				V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

				yuv420sp[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));

				if (isYuvPoint(i, j, index, width)) {
					// NV21 stores V before U in each chroma pair.
					yuv420sp[uvIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
					yuv420sp[uvIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
				}

				index++;
			}

		}
	}

	/**
	 * Chroma is sampled only on even rows. Row 0 and rows of even-width images take even columns,
	 * while other even rows of odd-width images take odd columns. For example, width 3 samples
	 * columns 0 and 2 on row 0 but only column 1 on row 2.
	 */
	private static boolean isYuvPoint(int i, int j, int index, int width) {
		boolean isYuv = false;
		if (j % 2 == 0) {
			if (j == 0) {
				if (i % 2 == 0) {
					isYuv = true;
				}
			} else if (width % 2 == 0) {
				if (i % 2 == 0) {
					isYuv = true;
				}
			} else {
				if ((i + 1) % 2 == 0) {
					isYuv = true;
				}
			}
		}
		return isYuv;
	}

}
