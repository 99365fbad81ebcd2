/*
 * Draws animated sprite stickers on top of the frame after a pass-through draw of the input. For
 * each GLSticker of the owner, onDrawArraysAfter picks quads in one of two ways. BACKGROUND items
 * use a quad per anchor, built from the collage rect. FACE items use one quad per matching face,
 * rebuilt by the item's drawType. buildTexture selects the sprite cell from the elapsed time. The
 * filter registers on the thread bus in onInit, so a CollageRectChanged event rebuilds the anchor
 * quads; onDestroy unregisters it.
 */
package com.linecorp.b612.android.filter.oasis.filter.live;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.linecorp.b612.android.filter.gpuimage.GPUImageFilter;
import com.linecorp.b612.android.filter.gpuimage.OpenGlUtils;
import com.linecorp.b612.android.filter.oasis.FilterOasisParam;
import com.linecorp.b612.android.filter.oasis.utils.GLMatrix;
import com.squareup.otto.Subscribe;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.quatenex.linecamera.android.common.util.BusHolder;
import jp.quatenex.linecamera.android.shooting.controller.FaceData;
import jp.quatenex.linecamera.android.shooting.controller.FaceModel;
import jp.quatenex.linecamera.android.shooting.model.Sticker;
import jp.quatenex.linecamera.android.shooting.model.StickerItem;

public class StickerFilter extends GPUImageFilter {

    public StickerFilter(FilterOasisLiveSticker owner) {
        // Pass-through shaders: the vertex shader forwards position and texture coordinate
        // unchanged, and the fragment shader samples the bound texture as is.
        super("" +
                        "attribute vec4 position;\n" +
                        "attribute vec4 inputTextureCoordinate;\n" +
                        " \n" +
                        "varying vec2 textureCoordinate;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = position;\n" +
                        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "}",
                "" +
                        "varying highp vec2 textureCoordinate;\n" +

                        " \n" +
                        "uniform sampler2D inputImageTexture;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "}");
        this.owner = owner;
    }


    FilterOasisLiveSticker owner;
    private FloatBuffer vertexFloatBuffer;
    private FloatBuffer textureFloatBuffer;
    /**
     * Output width divided by height, for example 1080/1920 = 0.5625; it stays 1 until
     * onOutputSizeChanged runs.
     */
    public float viewRatio=1;

    /**
     * Four u,v pairs for the quad's corners; buildTexture fills them and then copies them into
     * textureFloatBuffer.
     */
    private final float[] textureBuffer = new float[8];
    public Matrix matrix = new Matrix();
    public GLMatrix gm = new GLMatrix();
    VertexInfo faceVertex = new VertexInfo();
    /**
     * One quad per AnchorType, indexed by ordinal and replaced whenever buildBackgroundVertex
     * runs.
     */
    VertexInfo[] backgroundVertices = new VertexInfo[Sticker.AnchorType.values().length];
    /**
     * Read once when the filter is constructed; every draw uses this same reference.
     */
    FaceModel faceModel = FilterOasisParam.getFaceModel();

    @Override
    public void onInit() {
        super.onInit();
        loadFloatBuffers();
        // Must be paired with the unregister in onDestroy. The initial build that follows fills
        // backgroundVertices before the first draw.
        BusHolder.threadBus.register(this);
        buildBackgroundVertex();
    }

    private void loadFloatBuffers() {
        // Room for a quad's four vec4s (VertexInfo.v16), which drawItem puts here.
        vertexFloatBuffer = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexFloatBuffer.put(OpenGlUtils.CUBE).position(0);
        // 32 bytes hold eight floats, matching textureBuffer's four u,v pairs.
        textureFloatBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    private void setVertexAttributePointers() {
        vertexFloatBuffer.position(0);
        // A stride of 16 bytes means four floats per vertex, matching the x,y,z,w layout of
        // VertexInfo.v16. The texture stride below is 8 bytes, two floats per vertex.
        GLES20.glVertexAttribPointer(mGLAttribPosition, 4, GLES20.GL_FLOAT, false, 16, vertexFloatBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);
        textureFloatBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 8, textureFloatBuffer);//4*2
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
    }

    private void setUniforms(GLSticker glSticker) {

        // The sticker texture goes on unit 0, and the sampler uniform is pointed at that same
        // unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glSticker.textureID);
        GLES20.glUniform1i(mGLUniformTexture, 0);
    }

    private boolean buildTexture(StickerItem item,FaceData fd){
        long cur= FilterOasisParam.getCurrentTimeMillis();
        // Stickers that are always shown are timed from the owner's alwaysStartTime; other
        // stickers are timed from the start time that this face records for the trigger.
        long startTime=item.getTriggerType().isAlways()?owner.alwaysStartTime:fd.getStartTime(item.getTriggerType());
        float xstep=item.getXStep(), ystep=item.getYStep(), x, y;
        float yOffset=1*item.yPerPixel,ybottomOffset=1*item.yPerPixel;

        // Base cell in corner order (0, bottom), (xstep, bottom), (0, top), (xstep, top), inset by
        // one pixel row (yPerPixel) at each end. The matrix below then shifts it to the chosen
        // cell.
        OpenGlUtils.put(textureBuffer,0,ystep-ybottomOffset,  xstep, ystep-ybottomOffset,  0, yOffset  ,  xstep, yOffset);
        // For example, 2500 ms elapsed at 12 fps gives frame 30. That value is reduced modulo the
        // item's total frame count and the sticker's maxFrameCount, so both must be non-zero.
        long frame = (cur - startTime) * item.fps / 1000;
        frame = frame % item.getTotalFrame() % owner.sticker.maxFrameCount;
        frame = item.getSpriteFrame(frame);
        // A negative sprite frame means nothing is drawn for this item on this frame.
        if (frame < 0) {
            return false;
        }
        // A y offset of 1 would show the sprite cut at top and bottom, so wrap it to 0.
        x = xstep * (frame % item.columnCount);
        // With 4 columns and 4 rows, frame 6 lands on column 2, row 1, so the offset is x =
        // 2*xstep, y = 1*ystep.
        y = ystep * ((frame / item.columnCount) % item.rowCount);
        if (y>= 1) y = 0;
        matrix.reset();
        matrix.postTranslate(x, y);
        matrix.mapPoints(textureBuffer);
        textureFloatBuffer.position(0);
        textureFloatBuffer.put(textureBuffer);
        return true;
    }

    @Override
    public boolean needToDraw(){
        return owner.needToDraw();
    }

    @Override
    protected void onDrawArraysAfter() {
        // The base image is drawn first, so the stickers are blended on top of it.
        super.onDrawArraysAfter();

        if(needToDraw()){

            // The blend function is still set for every item, but blending only takes effect when
            // blendOff is false.
            if(!owner.sticker.blendOff){
                GLES20.glEnable(GLES20.GL_BLEND);
            }
            for (GLSticker glSticker : owner.glStickers) {
                StickerItem item = glSticker.item;
                if(!item.enabled){
                    // For a disabled item, source color is zeroed and the destination is scaled by
                    // (1 - source alpha), so the sprite's shape darkens the frame without adding
                    // color. Enabled items blend with premultiplied alpha.
                    GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                }else{
                    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                }

                switch (item.drawType){
                    case BACKGROUND:
                        if(faceModel.orientation.isNormal()){
                            // Background items are drawn only when the face model's orientation is
                            // normal, and they use the first face's data, so fds must hold at
                            // least one entry.
                            drawItem(backgroundVertices[item.anchorType.ordinal()], glSticker, item, faceModel.fds.get(0));
                        }
                        break;
                    case FACE:

                        // Display orders are walked from 4 down to 0, so lower orders are drawn
                        // last and end up on top. Faces with an order outside 0..4 are never
                        // drawn.
                        for(int i=4;i>=0;i--){
                            for (FaceData fd : faceModel.fds) {
                                if(fd.displayOrder==i && item.faceIdx == owner.sticker.getEffectiveFaceIdx(fd.id)){
                                    drawItem(faceVertex, glSticker, item, fd);
                                }
                            }
                        }

                        break;


                }
            }
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }

    private void drawItem(VertexInfo vertexInfo, GLSticker glSticker, StickerItem item, FaceData fd) {

        // Vertices are built only when the trigger allows drawing; a false result from
        // buildTexture skips the draw call.
        if(item.getTriggerType().canDraw(faceModel, fd)){
            buildVertex(vertexInfo, item, fd);
            if(buildTexture(item, fd)){
                setUniforms(glSticker);

                vertexFloatBuffer.position(0);
                // The quad's x,y,z,w corners overwrite the buffer that setVertexAttributePointers
                // then binds. A four-vertex triangle strip covers the rectangle.
                vertexFloatBuffer.put(vertexInfo.v16);
                setVertexAttributePointers();

                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            }
        }
    }


    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);

        viewRatio = (float) getOutputWidth() / getOutputHeight();
    }



    private void buildVertex(VertexInfo vertexInfo, StickerItem item, FaceData fd){
        item.drawType.buildVertex(this, vertexInfo, item, fd);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusHolder.threadBus.unregister(this);
    }

    @Subscribe
    public void onStatus(FilterOasisParam.CollageRectChanged event){
        buildBackgroundVertex();
    }

    /**
     * Maps the collage rect from 0..1 space to GL space, x to -1..1 with y flipped. For example,
     * (0.25,0,0.75,0.5) becomes x -0.5..0.5 and y 0..1; mapRect returns the sorted bounds. Each
     * anchor then shifts a copy by its translate factors times the rect's width and height.
     */
    private void buildBackgroundVertex() {
        Matrix m = new Matrix();
        m.postTranslate(-0.5f,-0.5f);
        m.postScale(2,-2);
        RectF rectCropped = new RectF();
        m.mapRect(rectCropped, FilterOasisParam.getStickerCollageRect());
        for (Sticker.AnchorType anchorType : Sticker.AnchorType.values()) {
            m.reset();
            RectF dst=new RectF(rectCropped);
            m.postTranslate(anchorType.translateX*dst.width(), anchorType.translateY*dst.height());
            m.mapRect(dst);
            backgroundVertices[anchorType.ordinal()] = new VertexInfo(dst);
        }
    }
}
