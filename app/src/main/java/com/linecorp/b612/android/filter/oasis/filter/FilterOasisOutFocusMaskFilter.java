/*
 * Masks the out-of-focus effect: each output pixel is a blend of the sharp input image and a
 * background texture, which the circle and linear shaders call the blurred color. A blur type
 * picks one of three masks: a soft circle, a soft band around a line, or face and body shapes
 * drawn from bitmaps. The outer group holds exactly one mask in mFilters and keeps mFilter
 * pointing at it. Callers pass the background texture id and the region through the group. Each
 * mask stores these values on the CPU and sends them to the GPU only while it draws.
 */
package com.linecorp.b612.android.filter.oasis.filter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.linecorp.b612.android.filter.gpuimage.GPUImageFilter;
import com.linecorp.b612.android.filter.gpuimage.OpenGlUtils;
import com.linecorp.b612.android.filter.gpuimage.util.GLES20Ex;
import com.linecorp.b612.android.filter.oasis.BlurParam;
import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.FilterOasisParam;
import com.nhn.android.common.image.filter.BlurType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import jp.quatenex.linecamera.android.CameraApplication;
import jp.quatenex.linecamera.android.R;

public class FilterOasisOutFocusMaskFilter extends FilterOasisGroup {

    /**
     * Vertex shader shared by all three masks: it passes position and texture coordinate through
     * unchanged, so positions must already be in clip space.
     */
    private static final String MASK_VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";

    /**
     * Always the single element of mFilters. It is replaced together with that list when the blur
     * type changes.
     */
    MaskFilter mFilter;

    /**
     * The blur type that built mFilter. updateOutFocusType compares against it to skip rebuilding.
     */
    BlurType blurType;

    public FilterOasisOutFocusMaskFilter(BlurType blurType) {
        // The filter list has to exist before the super constructor runs, which is why it comes
        // from a static factory.
        super(initFilter(blurType));

        // The cast holds because each branch of initFilter adds a MaskFilter subclass as the only
        // element.
        mFilter = (MaskFilter) mFilters.get(0);
        this.blurType = blurType;
    }

    /**
     * Maps CIRCLE to the circle mask and LINEAR to the line-band mask. Any other value, null
     * included, gets the face and body mask, since the == checks simply fail.
     */
    public static ArrayList<GPUImageFilter> initFilter(BlurType blurType) {
        ArrayList<GPUImageFilter> filterList = new ArrayList<GPUImageFilter>();
        if (blurType == BlurType.CIRCLE) {
            filterList.add(new OutFocusCircleMaskFilter());
        } else if (blurType == BlurType.LINEAR) {
            filterList.add(new OutFocusRectMaskFilter());
        } else {
            filterList.add(new OutFocusMaskFilter());
        }

        return filterList;

    }


    /**
     * Does nothing for the same type. The new filter starts with background id NO_TEXTURE and no region,
     * so the background and focus region must be set again after a change.
     */
    public void updateOutFocusType(BlurType blurType) {
        if (this.blurType != blurType) {

            this.blurType = blurType;
            // The old mask's GL resources are released before the list that holds it is dropped.
            mFilter.destroy();
            mFilters.clear();
            mFilters = initFilter(this.blurType);
            mFilter = (MaskFilter) mFilters.get(0);
            // Initializes the new mask right away, so it is ready before the next draw.
            mFilter.init();
        }

    }

    /**
     * The id is forwarded to whichever mask is current. It is lost when updateOutFocusType swaps
     * the mask.
     */
    public void setBackgroundTextureId(int textureId) {
        mFilter.setBackgroundTextureId(textureId);
    }

    public void updateFocusRegion(int faceNum,
                                  FloatBuffer[] faceMaskVertexBuffer,
                                  FloatBuffer[] bodyMaskVertexBuffer,
                                  FloatBuffer textureCoordinateBuffer) {

        // This is ignored unless the current mask is the face and body one. The region setters
        // below follow the same rule for their own mask type.
        if (mFilter instanceof OutFocusMaskFilter) {
            OutFocusMaskFilter outFocusMaskFilter = (OutFocusMaskFilter) mFilter;
            outFocusMaskFilter.updateFocusRegion(faceNum, faceMaskVertexBuffer, bodyMaskVertexBuffer, textureCoordinateBuffer);
        }

    }


    /**
     * Only the circle mask uses these values. The center and radius are in texture coordinates, as
     * the shader compares them against textureCoordinate.
     */
    public void updateFocusRegionForCircle(PointF mCirclePoint, float mCircleRadius, float mBlurSize, float mAspectRatio) {
        if (mFilter instanceof OutFocusCircleMaskFilter) {
            OutFocusCircleMaskFilter outFocusCircleMaskFilter = (OutFocusCircleMaskFilter) mFilter;
            outFocusCircleMaskFilter.setExcludeCirclePoint(mCirclePoint);
            outFocusCircleMaskFilter.setExcludeCircleRadius(mCircleRadius);
            outFocusCircleMaskFilter.setExcludeBlurSize(mBlurSize);
            outFocusCircleMaskFilter.setAspectRatio(mAspectRatio);
        }
    }

    /**
     * The call order matters here. setPointB reads the aspect ratio and pointA to derive pointB,
     * so both must be set before it.
     */
    public void updateFocusRegionForLinear(PointF mCounterPoint, PointF mRectPoint, float mAspectRatio) {
        if (mFilter instanceof OutFocusRectMaskFilter) {
            OutFocusRectMaskFilter outFocusRectMaskFilter = (OutFocusRectMaskFilter) mFilter;
            outFocusRectMaskFilter.setAspectRatio(mAspectRatio);
            outFocusRectMaskFilter.setPointA(mCounterPoint);
            outFocusRectMaskFilter.setPointB(mRectPoint);
        }
    }


    /**
     * Circle mask: pixels within radius minus blur size of the center stay sharp, pixels beyond
     * the radius take the background, and the ring in between fades.
     */
    static class OutFocusCircleMaskFilter extends MaskFilter {
        public OutFocusCircleMaskFilter() {
            // The shader stretches y about the center by aspectRatio: y' = cy + (y - cy) *
            // aspectRatio. For example, with aspectRatio 2, cy 0.5 and y 0.6, y' is 0.7 and the
            // vertical distance counts as 0.2. While aspectRatio is 0, y' equals cy, so only the x
            // distance counts. The debug flag swaps the background for white to show the mask.
            super(MASK_VERTEX_SHADER, "" +
                    "  varying highp vec2 textureCoordinate; \n" +
                    "    \n" +
                    "   uniform sampler2D inputImageTexture; \n" +
                    "   uniform sampler2D inputImageTexture2; \n" +
                    "    \n" +
                    "   uniform lowp float excludeCircleRadius; \n" +
                    "   uniform lowp vec2 excludeCirclePoint; \n" +
                    "   uniform lowp float excludeBlurSize; \n" +
                    "   uniform highp float aspectRatio; \n" +
                    "   uniform lowp int debug; \n" +
                    "    \n" +
                    "   void main() \n" +
                    "   { \n" +
                    "       lowp vec4 sharpImageColor = texture2D(inputImageTexture, textureCoordinate); \n" +
                    "       lowp vec4 blurredImageColor = texture2D(inputImageTexture2, textureCoordinate); \n" +
                    "       if (debug == 1) {       blurredImageColor = vec4(1.0, 1.0, 1.0, 1.0); \n" +
                    "       } \n" +
                    "       highp vec2 textureCoordinateToUse = vec2(textureCoordinate.x, (textureCoordinate.y * aspectRatio + excludeCirclePoint.y - excludeCirclePoint.y * aspectRatio)); \n" +
                    "       highp float distanceFromCenter = distance(excludeCirclePoint, textureCoordinateToUse); \n" +
                    "        \n" +
                    "       gl_FragColor = mix(sharpImageColor, blurredImageColor, smoothstep(excludeCircleRadius - excludeBlurSize, excludeCircleRadius, distanceFromCenter)); \n" +
                    "   } ");
        }

        /**
         * Uniform locations are filled in by onInit, and the matching values are sent in
         * onDrawArraysPre.
         */
        private int mExcludeCircleRadiusLocation;
        private float mCircleRadius;
        private int mExcludeCirclePointLocation;
        private PointF mCirclePoint;
        private int mExcludeBlurSizeLocation;
        private float mExcludeBlurSize;
        private int mAspectRatioLocation;
        private float mAspectRatio;

        private int mDebugLocation;
        private int mInputImageTexture2Location;
        /**
         * The circle mask keeps its own background id, written by its overridden setter and read
         * by its draw hooks.
         */
        public int mBackgroundTextureId = OpenGlUtils.NO_TEXTURE;

        @Override
        public void setBackgroundTextureId(int textureId) {
            if (mBackgroundTextureId != textureId) {
                mBackgroundTextureId = textureId;
            }
        }

        @Override
        public void onInit() {
            super.onInit();
            mInputImageTexture2Location = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
            mExcludeCirclePointLocation = GLES20.glGetUniformLocation(getProgram(), "excludeCirclePoint");
            mExcludeCircleRadiusLocation = GLES20.glGetUniformLocation(getProgram(), "excludeCircleRadius");
            mExcludeBlurSizeLocation = GLES20.glGetUniformLocation(getProgram(), "excludeBlurSize");
            mAspectRatioLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");
            mDebugLocation = GLES20.glGetUniformLocation(getProgram(), "debug");

            // These defaults make a centered circle. Its blend runs from 0.1875 - 0.09375 =
            // 0.09375 up to 0.1875, and is fully sharp inside 0.09375.
            setExcludeCircleRadius(0.1875f);
            setExcludeCirclePoint(new PointF(0.5f, 0.5f));
            setExcludeBlurSize(0.09375f);
        }

        /**
         * Adds nothing to the base cleanup, since this mask allocates no textures of its own.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        /**
         * Only a reference is stored. Changes to the passed PointF show up at the next draw.
         */
        public void setExcludeCirclePoint(PointF point) {
            this.mCirclePoint = point;
        }

        public void setExcludeCircleRadius(float radius) {
            this.mCircleRadius = radius;
        }

        public void setExcludeBlurSize(float blurSize) {
            this.mExcludeBlurSize = blurSize;
        }

        public void setAspectRatio(float mAspectRatio) {
            this.mAspectRatio = mAspectRatio;
        }

        @Override
        protected void onDrawArraysPre() {
            // The background goes on texture unit 3 only once an id has been set; NO_TEXTURE means none.
            if (mBackgroundTextureId != OpenGlUtils.NO_TEXTURE) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mBackgroundTextureId);
                GLES20.glUniform1i(mInputImageTexture2Location, 3);
            }

            // All region uniforms are re-sent on every draw, so setter changes take effect on the
            // next frame. mCirclePoint is non-null because onInit assigns it.
            float[] vec2f = new float[2];
            vec2f[0] = mCirclePoint.x;
            vec2f[1] = mCirclePoint.y;
            GLES20.glUniform2fv(mExcludeCirclePointLocation, 1, vec2f, 0);
            GLES20.glUniform1f(mExcludeCircleRadiusLocation, mCircleRadius);
            GLES20.glUniform1f(mExcludeBlurSizeLocation, mExcludeBlurSize);
            GLES20.glUniform1f(mAspectRatioLocation, mAspectRatio);

            // BlurParam.debug is an int. A value of 1 makes the shader show the mask in white over
            // the sharp image.
            GLES20.glUniform1i(mDebugLocation, BlurParam.debug);
        }

        @Override
        protected void onDrawArraysAfter() {
            if (mBackgroundTextureId != OpenGlUtils.NO_TEXTURE) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            }
        }
    }


    /**
     * Line-band mask: pixels near the line through pointA and pointB stay sharp, and the blend
     * toward the background grows with perpendicular distance.
     */
    static class OutFocusRectMaskFilter extends MaskFilter {
        public OutFocusRectMaskFilter() {
            // cross/|AB| gives the perpendicular distance of the pixel from line AB. The blend
            // runs from |AC|/2 to |AC|. For example, with A=(0.5,0.5), B=(0.3,0.5) and
            // C=(0.5,0.7), a pixel at y 0.65 is 0.15 from the line, and smoothstep(0.1, 0.2, 0.15)
            // gives a half blend.
            super(MASK_VERTEX_SHADER, "" +
                    "  precision highp float; \n" +
                    "   varying highp vec2 textureCoordinate; \n" +
                    "    \n" +
                    "   uniform sampler2D inputImageTexture; \n" +
                    "   uniform sampler2D inputImageTexture2; \n" +
                    "    \n" +
                    "   uniform vec2 pointA; \n" +
                    "   uniform vec2 pointB; \n" +
                    "   uniform vec2 pointC; \n" +
                    "   uniform lowp int debug; \n" +
                    "    \n" +
                    "   float cross(vec2 A, vec2 B, vec2 C) \n" +
                    "  { \n" +
                    "      vec2 AB; \n" +
                    "      vec2 AC; \n" +
                    "      AB.x = B.x - A.x; \n" +
                    "      AB.y = B.y - A.y; \n" +
                    "      AC.x = C.x - A.x; \n" +
                    "      AC.y = C.y - A.y; \n" +
                    "       \n" +
                    "      float cross = AB.x * AC.y - AB.y * AC.x; \n" +
                    "       \n" +
                    "      return cross; \n" +
                    "  } \n" +
                    "    \n" +
                    "   void main() \n" +
                    "   { \n" +
                    "       vec4 sharpImageColor = texture2D(inputImageTexture, textureCoordinate); \n" +
                    "       vec4 blurredImageColor = texture2D(inputImageTexture2, textureCoordinate); \n" +
                    "       if (debug == 1) {       blurredImageColor = vec4(1.0, 1.0, 1.0, 1.0); \n" +
                    "       } \n" +
                    "       float distanceAB = distance(pointA, pointB); \n" +
                    "       float dist = abs(cross(pointA, pointB, textureCoordinate) / distanceAB); \n" +
                    "       float excludeDistance = distance(pointA, pointC); \n" +
                    "       float excludeLength = excludeDistance / 2.0; \n" +
                    "        \n" +
                    "       dist = smoothstep(excludeDistance - excludeLength, excludeDistance, dist); \n" +
                    "       gl_FragColor = mix(sharpImageColor, blurredImageColor, dist); \n" +
                    "   } ");
        }

        /**
         * pointA, pointB and pointC stay null until updateFocusRegionForLinear runs. Drawing
         * before then fails when onDrawArraysPre reads them.
         */
        private int mPointALocation;
        private PointF mPointA;
        private int mPointBLocation;
        private PointF mPointB;
        private int mPointCLocation;
        private PointF mPointC;

        /**
         * The aspect ratio is used only on the CPU inside setPointB and is never sent to the
         * shader. It must be non-zero, because setPointB divides by it.
         */
        private float mAspectRatio;
        private int mDebugLocation;
        private int mInputImageTexture2Location;
        /**
         * The linear mask keeps its own background id, just as the circle mask does.
         */
        public int mBackgroundTextureId = OpenGlUtils.NO_TEXTURE;

        @Override
        public void setBackgroundTextureId(int textureId) {
            if (mBackgroundTextureId != textureId) {
                mBackgroundTextureId = textureId;
            }
        }

        /**
         * Unlike the circle mask, this sets no default region.
         */
        @Override
        public void onInit() {
            super.onInit();
            mInputImageTexture2Location = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
            mPointALocation = GLES20.glGetUniformLocation(getProgram(), "pointA");
            mPointBLocation = GLES20.glGetUniformLocation(getProgram(), "pointB");
            mPointCLocation = GLES20.glGetUniformLocation(getProgram(), "pointC");
            mDebugLocation = GLES20.glGetUniformLocation(getProgram(), "debug");
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        public void setPointA(PointF point) {
            this.mPointA = point;
        }

        // The given point becomes pointC; pointB is pointC rotated 90 degrees around pointA in aspect-corrected space.
        public void setPointB(PointF point) {
            this.mPointC = point;

            // Scaling y by the aspect ratio before rotating, then dividing afterward, keeps the
            // right angle true in the stretched space. With aspect ratio 1, A=(0.5,0.5) and
            // C=(0.5,0.7), the offset (0,0.2) maps under android.graphics.Matrix's rotation to
            // (-0.2,0), which gives B=(0.3,0.5).
            PointF tmpA = new PointF(mPointA.x, mPointA.y * mAspectRatio);
            PointF tmpB = new PointF(mPointC.x, mPointC.y * mAspectRatio);
            float[] inpoints = new float[]{tmpB.x, tmpB.y};
            float[] outpoints = new float[2];

            Matrix rotateMatrix = new Matrix();
            rotateMatrix.setRotate(90.0f, tmpA.x, tmpA.y);
            rotateMatrix.mapPoints(outpoints, inpoints);

            this.mPointB = new PointF(outpoints[0], outpoints[1] / mAspectRatio);
        }

        public void setAspectRatio(float mAspectRatio) {
            this.mAspectRatio = mAspectRatio;
        }

        @Override
        protected void onDrawArraysPre() {
            if (mBackgroundTextureId != OpenGlUtils.NO_TEXTURE) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mBackgroundTextureId);
                GLES20.glUniform1i(mInputImageTexture2Location, 3);
            }

            // Each point goes into a fresh two-float array and is uploaded as one vec2 per draw.
            float[] vec2f = new float[2];
            vec2f[0] = mPointA.x;
            vec2f[1] = mPointA.y;
            GLES20.glUniform2fv(mPointALocation, 1, vec2f, 0);

            vec2f = new float[2];
            vec2f[0] = mPointB.x;
            vec2f[1] = mPointB.y;
            GLES20.glUniform2fv(mPointBLocation, 1, vec2f, 0);

            vec2f = new float[2];
            vec2f[0] = mPointC.x;
            vec2f[1] = mPointC.y;
            GLES20.glUniform2fv(mPointCLocation, 1, vec2f, 0);

            GLES20.glUniform1i(mDebugLocation, BlurParam.debug);
        }

        @Override
        protected void onDrawArraysAfter() {
            if (mBackgroundTextureId != OpenGlUtils.NO_TEXTURE) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            }
        }
    }


    /**
     * Face and body mask: it adds shaped alpha masks into the target's alpha and uses that alpha
     * to blend the source image over the background. Its fragment shader only samples one texture,
     * so the mixing is done by the blend state set in onDraw.
     */
    static class OutFocusMaskFilter extends MaskFilter {
        public OutFocusMaskFilter() {
            super(MASK_VERTEX_SHADER, ""
                            + "varying highp vec2 textureCoordinate;\n"
                            + " \n"
                            + "uniform sampler2D inputImageTexture;\n"
                            + " \n"
                            + "void main()\n"
                            + "{\n"
                            + "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
                            + "}"
            );
        }


        /**
         * NO_TEXTURE means the mask has not been uploaded yet. onInit only queues an upload while
         * an id is NO_TEXTURE.
         */
        private int mFaceMaskTextureId = OpenGlUtils.NO_TEXTURE;
        private int mBodyMaskTextureId = OpenGlUtils.NO_TEXTURE;

        /**
         * Each array has five slots, so faceMaskNum passed to updateFocusRegion must be at most 5.
         * A larger value throws ArrayIndexOutOfBoundsException there.
         */
        private FloatBuffer[] mFaceMaskVertexBuffer = new FloatBuffer[5];
        private FloatBuffer[] mBodyMaskVertexBuffer = new FloatBuffer[5];
        private FloatBuffer mTextureCoordinateBuffer;

        /**
         * The four corners of a mask quad in triangle-strip order, with v equal to 1 at the top.
         * They are used until updateFocusRegion supplies its own buffer.
         */
        public float[] mTextureCoordinates = {
                0.0f, 1.0f, // 0 // LeftTop
                1.0f, 1.0f, // 1 // RightTop
                0.0f, 0.0f, // 2 // LeftBottom
                1.0f, 0.0f, // 3 // RightBottom
        };

        /**
         * The number of valid entries in both vertex-buffer arrays. While it is 0, onDraw only
         * copies the input.
         */
        public int mFaceNum = 0;

        @Override
        public void onInit() {
            super.onInit();

            // The NO_TEXTURE checks prevent re-uploading after a repeated init. onDestroy resets both ids
            // to NO_TEXTURE, so the next init loads them again.
            if (mFaceMaskTextureId == OpenGlUtils.NO_TEXTURE) {
                // The upload is queued rather than done here. It runs on the GL thread when onDraw
                // calls runPendingOnDrawTasks.
                runOnDraw(new Runnable() {
                    @Override
                    public void run() {
                        // 128x128 alpha texture taken from the mask's green channel
                        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                        bitmapOptions.inDither = true;
                        bitmapOptions.inScaled = false;
                        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        bitmapOptions.inPurgeable = true;
                        Bitmap addBitmap = BitmapFactory.decodeResource(CameraApplication.getContext().getResources(), R.drawable.mask_face, bitmapOptions);

                        addBitmap = CreateScaledBitmap(addBitmap, 128, 128, false);

                        // One byte per pixel, filled row by row from the top. This matches the
                        // tightly packed GL_ALPHA upload that follows.
                        ByteBuffer alphaBuffer = ByteBuffer.allocate(addBitmap.getHeight() * addBitmap.getWidth());

                        for (int y = 0; y < addBitmap.getHeight(); y++) {
                            for (int x = 0; x < addBitmap.getWidth(); x++) {
                                alphaBuffer.put((byte) Color.green(addBitmap.getPixel(x, y)));
                            }
                        }

                        alphaBuffer.position(0);
                        mFaceMaskTextureId = OpenGlUtils.loadTexture(this, alphaBuffer, addBitmap.getWidth(), addBitmap.getHeight(), GLES20.GL_ALPHA, mFaceMaskTextureId);
                    }
                });
            }
            // Same pipeline as the face mask, but it stores into mBodyMaskTextureId.
            if (mBodyMaskTextureId == OpenGlUtils.NO_TEXTURE) {
                runOnDraw(new Runnable() {
                    @Override
                    public void run() {
                        // 128x128 alpha texture taken from the mask's green channel
                        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                        bitmapOptions.inDither = true;
                        bitmapOptions.inScaled = false;
                        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        bitmapOptions.inPurgeable = true;
                        Bitmap addBitmap = BitmapFactory.decodeResource(CameraApplication.getContext().getResources(), R.drawable.mask_body, bitmapOptions);

                        addBitmap = CreateScaledBitmap(addBitmap, 128, 128, false);

                        ByteBuffer alphaBuffer = ByteBuffer.allocate(addBitmap.getHeight() * addBitmap.getWidth());

                        for (int y = 0; y < addBitmap.getHeight(); y++) {
                            for (int x = 0; x < addBitmap.getWidth(); x++) {
                                alphaBuffer.put((byte) Color.green(addBitmap.getPixel(x, y)));
                            }
                        }

                        alphaBuffer.position(0);
                        mBodyMaskTextureId = OpenGlUtils.loadTexture(this, alphaBuffer, addBitmap.getWidth(), addBitmap.getHeight(), GLES20.GL_ALPHA, mBodyMaskTextureId);
                    }
                });
            }

            // Four bytes per float in native order, as glVertexAttribPointer reads it.
            mTextureCoordinateBuffer = ByteBuffer.allocateDirect(mTextureCoordinates.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            mTextureCoordinateBuffer.put(mTextureCoordinates).position(0);
        }

        /**
         * Scales by drawing through a Matrix onto a new bitmap of exactly dstWidth by dstHeight,
         * using the source's config. For example, a 256x256 source scales by 0.5 on each axis to
         * reach 128x128. The filter flag turns bitmap filtering on or off while drawing.
         */
        public static Bitmap CreateScaledBitmap(Bitmap src, int dstWidth, int dstHeight, boolean filter) {
            Matrix m = new Matrix();
            m.setScale((float) dstWidth / src.getWidth(), (float) dstHeight / src.getHeight());
            Bitmap result = Bitmap.createBitmap(dstWidth, dstHeight, src.getConfig());
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            paint.setFilterBitmap(filter);
            canvas.drawBitmap(src, m, paint);
            return result;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            int[] textures = new int[1];
            textures[0] = mFaceMaskTextureId;
            // Both deletions go through GLES20Ex with this filter as the first argument. Each id
            // is then reset so that a later onInit uploads it again.
            GLES20Ex.glDeleteTextures(this, 1, textures, 0);
            mFaceMaskTextureId = OpenGlUtils.NO_TEXTURE;

            textures[0] = mBodyMaskTextureId;
            GLES20Ex.glDeleteTextures(this, 1, textures, 0);
            mBodyMaskTextureId = OpenGlUtils.NO_TEXTURE;
        }


        /**
         * Stores only the references of the first faceMaskNum buffers. Each must hold at least
         * four two-float vertices, since each quad is drawn with four. The texture-coordinate
         * buffer passed here replaces the one built in onInit.
         */
        public void updateFocusRegion(int faceMaskNum, FloatBuffer[] faceMaskVertexBuffer, FloatBuffer[] bodyMaskVertexBuffer, FloatBuffer mTextureCoordinateBuffer) {
            mFaceNum = faceMaskNum;

            for (int ii = 0; ii < mFaceNum; ii++) {
                mFaceMaskVertexBuffer[ii] = faceMaskVertexBuffer[ii];
                mBodyMaskVertexBuffer[ii] = bodyMaskVertexBuffer[ii];
            }

            this.mTextureCoordinateBuffer = mTextureCoordinateBuffer;
        }

        @Override
        protected int onDraw(int textureId, FloatBuffer cubeBuffer,
                             FloatBuffer textureBuffer) {

            // Returns -1 when the filter is not initialized, and 0 once it has drawn.
            int returnValue = 0;

            GLES20.glUseProgram(mGLProgId);
            // Pending tasks run right after the program is bound, so the queued mask uploads
            // finish before the masks are used below.
            runPendingOnDrawTasks();
            if (!isInitialized()) {
                // The masked path needs at least one face and a background texture. Without them,
                // the input is drawn through unchanged.
                returnValue = -1;
            } else if (mFaceNum > 0 && mBackgroundTextureId != OpenGlUtils.NO_TEXTURE) {
                // Accumulate face and body masks additively
                // CLEAR
                GLES20.glClearColor(0, 0, 0, 0);
                // Alpha is cleared to 0 so that only the mask quads add coverage.
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFaceMaskTextureId);

                GLES20.glEnable(GLES20.GL_BLEND);
                // Additive blending means overlapping face and body masks add their alpha, with
                // the framebuffer clamping it to 1. For example, face alpha 0.25 plus body alpha
                // 0.5 gives a coverage of 0.75.
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);

                int ii = 0;
                for (ii = 0; ii < mFaceNum; ii++) {
                    mFaceMaskVertexBuffer[ii].position(0);
                    GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, mFaceMaskVertexBuffer[ii]);
                    GLES20.glEnableVertexAttribArray(mGLAttribPosition);
                    mTextureCoordinateBuffer.position(0);
                    GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, mTextureCoordinateBuffer);
                    GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                }


                // The body quads reuse the same texture coordinates and program. Only the bound
                // mask texture changes.
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mBodyMaskTextureId);

                for (ii = 0; ii < mFaceNum; ii++) {
                    mBodyMaskVertexBuffer[ii].position(0);
                    GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, mBodyMaskVertexBuffer[ii]);
                    GLES20.glEnableVertexAttribArray(mGLAttribPosition);
                    mTextureCoordinateBuffer.position(0);
                    GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, mTextureCoordinateBuffer);
                    GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                }

                GLES20.glDisable(GLES20.GL_BLEND);


                // Draw the background blended through the accumulated mask
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mBackgroundTextureId);
                // Texture unit 0 is still active from the mask passes, so the sampler points at
                // unit 0.
                GLES20.glUniform1i(mGLUniformTexture, 0);
                cubeBuffer.position(0);
                GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
                GLES20.glEnableVertexAttribArray(mGLAttribPosition);
                GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
                GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);


                GLES20.glEnable(GLES20.GL_BLEND);
                if (FilterOasisParam.debug) {
                    GLES20.glBlendFuncSeparate(GLES20.GL_ZERO, GLES20.GL_ZERO, GLES20.GL_DST_ALPHA, GLES20.GL_ZERO);
                } else {
                    // The color becomes the background color times its alpha. The alpha becomes
                    // the background alpha times the mask coverage. In debug mode the color is
                    // zeroed instead, leaving only the coverage.
                    GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ZERO, GLES20.GL_DST_ALPHA, GLES20.GL_ZERO);
                }

                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                GLES20.glDisable(GLES20.GL_BLEND);

                // Draw the source image blended by destination alpha
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
                GLES20.glUniform1i(mGLUniformTexture, 0);
                cubeBuffer.position(0);
                GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
                GLES20.glEnableVertexAttribArray(mGLAttribPosition);
                GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
                GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);


                GLES20.glEnable(GLES20.GL_BLEND);
                // The color becomes source × dstAlpha + background × (1 − dstAlpha). With coverage
                // 0.75 and an opaque background, that is 75% sharp source and 25% background.
                GLES20.glBlendFuncSeparate(GLES20.GL_DST_ALPHA, GLES20.GL_ONE_MINUS_DST_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                GLES20.glDisable(GLES20.GL_BLEND);


                // The clear color returns to opaque black after the transparent clear used above.
                GLES20.glClearColor(0 / 255.0f, 0 / 255.0f, 0 / 255.0f, 1.0f);
                GLES20.glDisableVertexAttribArray(mGLAttribPosition);
                GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            } else {
                // Fallback path: it copies the input texture to the target with no blending.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
                GLES20.glUniform1i(mGLUniformTexture, 0);
                cubeBuffer.position(0);
                GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
                GLES20.glEnableVertexAttribArray(mGLAttribPosition);
                GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
                GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                GLES20.glDisableVertexAttribArray(mGLAttribPosition);
                GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            }

            return returnValue;
        }
    }

    /**
     * Common base for the three masks. Background id NO_TEXTURE means none; OutFocusMaskFilter reads this
     * field directly.
     */
    static class MaskFilter extends GPUImageFilter {
        /**
         * The shaders are passed straight to GPUImageFilter, which handles compiling them and the
         * common attribute setup.
         */
        public MaskFilter(String vertexShader, String fragmentShader) {
            super(vertexShader, fragmentShader);
        }

        /**
         * Stores the id only when it differs. The circle and linear masks override this to write
         * their own field.
         */
        public void setBackgroundTextureId(int textureId) {
            if (mBackgroundTextureId != textureId) {
                mBackgroundTextureId = textureId;
            }
        }

        public int mBackgroundTextureId = OpenGlUtils.NO_TEXTURE;
    }
}
