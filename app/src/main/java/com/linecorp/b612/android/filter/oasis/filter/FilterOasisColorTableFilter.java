/*
 * Recolours each pixel through a 256x256 RGB lookup texture. Red and green are read together from
 * the table at (r, g), blue comes from its bottom row at (b, 0), and alpha passes through. The
 * table is read from a raw resource and loaded on the draw queue into the texture held in
 * filterSourceTexture2. The pre/after draw hooks bind it to texture unit 3 around each draw, using
 * the sampler uniform found in onInit. onDestroy frees the texture and resets the id, so a later
 * setColorTableTexture can load a table again.
 */
package com.linecorp.b612.android.filter.oasis.filter;

import android.opengl.GLES20;

import com.linecorp.b612.android.filter.gpuimage.GPUImageFilter;
import com.linecorp.b612.android.filter.gpuimage.OpenGlUtils;
import com.linecorp.b612.android.filter.gpuimage.Rotation;
import com.linecorp.b612.android.filter.gpuimage.util.GLES20Ex;
import com.linecorp.b612.android.filter.gpuimage.util.TextureRotationUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.quatenex.linecamera.android.CameraApplication;

public class FilterOasisColorTableFilter extends GPUImageFilter {
    public int filterSourceTexture2;
    public int filterInputTextureUniform2;

    public FilterOasisColorTableFilter() {
        // No table is loaded here. Until setColorTableTexture is called the id stays NO_TEXTURE,
        // and that value is what onDrawArraysPre binds to unit 3.
        this("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                "attribute vec4 inputTextureCoordinate2;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", " \n varying highp vec2 textureCoordinate;\n\n" +
                " uniform sampler2D inputImageTexture;\n" +
                " uniform sampler2D inputImageTexture2;\n" +
                " \n" +
                " void main()\n" +
                " {\n" +
                "   lowp vec4  sourceColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "   lowp vec2  rg = texture2D(inputImageTexture2, vec2(sourceColor.r, sourceColor.g)).rg;\n" +
                "   lowp float b = texture2D(inputImageTexture2, vec2(sourceColor.b, 0.0)).b;\n\n" +
                "   gl_FragColor = vec4(rg.x, rg.y, b, sourceColor.a);\n" +
                " }");
    }

    /**
     * NO_TEXTURE marks the table texture as not yet loaded.
     */
    public FilterOasisColorTableFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
        filterSourceTexture2 = OpenGlUtils.NO_TEXTURE;
        setRotation(Rotation.NORMAL, false, false);
    }

    public FilterOasisColorTableFilter(int raw_texture_resource) {
        this("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                "attribute vec4 inputTextureCoordinate2;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", " \n varying highp vec2 textureCoordinate;\n\n" +
                " uniform sampler2D inputImageTexture;\n" +
                " uniform sampler2D inputImageTexture2;\n" +
                " \n" +
                " void main()\n" +
                " {\n" +
                "   lowp vec4  sourceColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "   lowp vec2  rg = texture2D(inputImageTexture2, vec2(sourceColor.r, sourceColor.g)).rg;\n" +
                "   lowp float b = texture2D(inputImageTexture2, vec2(sourceColor.b, 0.0)).b;\n\n" +
                "   gl_FragColor = vec4(rg.x, rg.y, b, sourceColor.a);\n" +
                " }");
        // The load is only queued, so the table texture appears on the first draw-queue run after
        // construction.
        setColorTableTexture(raw_texture_resource);
    }

    public void onInit() {
        super.onInit();
        // onDrawArraysPre writes this uniform, so onInit must run before the first draw.
        this.filterInputTextureUniform2 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
    }

    public static ByteBuffer rawTextureToByteBuffer(int raw_resource_id) {
        // 196608 = 256 * 256 * 3, one RGB byte triple for each texel of the 256x256 table.
        byte[] texture = new byte[196608];

        try
        {
            InputStream is = CameraApplication.getContext().getResources().openRawResource(raw_resource_id);
            int offset = 0;
            int count;
            // read may return fewer bytes than asked, so the loop continues until the buffer is
            // full or the stream ends. A shorter resource leaves the trailing bytes zero, and a
            // longer one is cut off at 196608 bytes.
            while (offset < texture.length && (count = is.read(texture, offset, texture.length - offset)) != -1) {
                offset += count;
            }
            is.close();
        }
        catch(IOException e)
        {
            // On an IOException the bytes read so far are kept, and the rest of the table stays
            // zero.
            e.printStackTrace();
        }

        return ByteBuffer.wrap(texture);
    }

    /**
     * Runs on the draw queue because it needs the GL context. Once a table is loaded, later calls
     * are ignored until onDestroy resets the id to NO_TEXTURE.
     */
    public void setColorTableTexture(final int raw_resource_id) {
        runOnDraw(new Runnable() {
            public void run() {
                if (FilterOasisColorTableFilter.this.filterSourceTexture2 == OpenGlUtils.NO_TEXTURE) {
                    // Unit 3 is made active for the load, matching the unit onDrawArraysPre binds
                    // the table to.
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                    FilterOasisColorTableFilter.this.filterSourceTexture2 = OpenGlUtils.loadTexture(FilterOasisColorTableFilter.this, FilterOasisColorTableFilter.rawTextureToByteBuffer(raw_resource_id), 256, 256, GLES20.GL_RGB, OpenGlUtils.NO_TEXTURE);
                }
            }
        });
    }

    public void onDestroy() {
        super.onDestroy();
        GLES20Ex.glDeleteTextures(this, 1, new int[]{this.filterSourceTexture2}, 0);
        this.filterSourceTexture2 = OpenGlUtils.NO_TEXTURE;
    }

    protected void onDrawArraysPre() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.filterSourceTexture2);
        // Sampler value 3 points inputImageTexture2 at GL_TEXTURE3, where the table was just
        // bound.
        GLES20.glUniform1i(this.filterInputTextureUniform2, 3);
    }

    protected void onDrawArraysAfter() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // Unit 0 is made active again, so later texture binds go to the unit the input image uses.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] rotatedTex = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);
        // 32 bytes hold eight floats, four s,t pairs.
        ByteBuffer bb = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder());
        FloatBuffer TEXTURE_BUFFER = bb.asFloatBuffer();
        TEXTURE_BUFFER.put(rotatedTex);
        ((Buffer) TEXTURE_BUFFER).flip();
    }

}
