/*
 * Reads the composed frame back from the framebuffer of the RenderCopy it is given and writes it
 * as a lossless PNG. draw must run on the GL thread that owns that framebuffer. stop has nothing
 * to release.
 */
package jp.quatenex.linecamera.android.shooting.record.resampler;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jp.quatenex.linecamera.android.shooting.record.utils.VideoFileUtil;

/**
 * PNG mode of MovieCollager: each composed frame is read back and written as
 * png_<timeMs>.png into the video folder.
 */
public class PngEncoder implements RendererInterface {
    private final int width;
    private final int height;

    public PngEncoder(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void draw(RenderCopy input, long timeMs) {
        // 4 bytes per pixel, RGBA, which matches the byte layout ARGB_8888 copies in.
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        input.bind(false);
        // Rows come back starting from the framebuffer's bottom row.
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        input.unbind();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixels);
        // Frames with the same timeMs write to the same file.
        File file = new File(VideoFileUtil.getRoot(), "png_" + timeMs + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The bitmap is recycled whether or not the write succeeded.
            bitmap.recycle();
        }
    }

    @Override
    public void stop() {
    }
}
