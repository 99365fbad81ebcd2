/*
 * Holds Java-side state for a native beauty filter and defines the types passed to it. Loading the
 * CosmeticFilter library happens once, from the static initializer through init(). Operation
 * records a level per AutoOperationType plus optional touch parameters. FaceRegion holds the
 * rectangles of a face. Both survive Parcel round trips. On an instance, setImage must run before
 * process: process draws the stored copy of the image into the caller's preview, or returns
 * COFILTER_ERR_SRCIMAGE_EMPTY. nativeSetFaceRegion stores a region, and nativeGetFaceRegion copies
 * its rectangles back out. FaceRecognizeData finds or copies the face-recognition data files into
 * internal or external app storage.
 */
package com.nhn.android.common.image.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.image.ImageLogger;

/*
 * Wrapper for native cosmetic filter
 */
@SuppressWarnings("deprecation")
public class CosmeticFilter {
    private static final LogObject LOG = new LogObject("beauty");

    /**
     * Each value carries the int in index for the native side, and TOUCH_MAGNIFY and
     * TOUCH_MAGNIFY_EYE both carry 3. Operation.touchSlim(params, type) stores only that index, so
     * the two cannot be told apart afterwards.
     */
    public enum TouchOperationType {
        TOUCH_DEFAULT(0),
        TOUCH_SLIMMING(1),
        TOUCH_WHITENING(2),
        TOUCH_MAGNIFY(3),
        TOUCH_MAGNIFY_EYE(3),
        TOUCH_MINIFY(4),
        TOUCH_BLEMISH(5);

        public final int index;

        private TouchOperationType(int index) {
            this.index = index;
        }
    }

    /**
     * Operation sizes its level arrays by values().length and indexes them by ordinal(), so
     * reordering or inserting constants changes which slot each feature uses, including in data
     * already written to a Parcel. max is 100 for every value.
     */
    public enum AutoOperationType {
        SKIN_WHITENING(100),
        SKIN_SMOOTHING(100),
        EYES_BIG(100),
        FACE_SMALL(100),
        MOUTH_SMILE(100),
        HEAD_SMALL(100),
        BONE_SMALL(100),
        CHIN_SMALL(100);

        public final int max;

        private AutoOperationType(int max) {
            this.max = max;
        }
    }

    public static final int COIMAGE_TYPE_RGB = 0;
    public static final int COIMAGE_TYPE_ARGB = 1;
    public static final int COIMAGE_TYPE_ABGR = 2;
    public static final int COIMAGE_TYPE_RGBA = 3;
    public static final int COIMAGE_TYPE_BGRA = 4;

    public static final int COFILTER_ERR_OK = 0;
    public static final int COFILTER_ERR_INVALID_PARAM = 1;
    public static final int COFILTER_ERR_NOT_SUPPORT = 2;
    public static final int COFILTER_ERR_EYEHARR_LOAD = 3;
    public static final int COFILTER_ERR_EYEGLASSHARR_LOAD = 4;
    public static final int COFILTER_ERR_FACEHARR_LOAD = 5;
    public static final int COFILTER_ERR_MOUTHHARR_LOAD = 6;
    public static final int COFILTER_ERR_NOSEHARR_LOAD = 7;
    public static final int COFILTER_ERR_SRCIMAGE_EMPTY = 8;
    public static final int COFILTER_ERR_STORAGE_LOAD = 9;
    public static final int COFILTER_ERR_DSTIMAGE_EMPTY = 10;
    public static final int COFILTER_ERR_FACEDETECT_FAILED = 11;
    public static final int COFILTER_ERR_GETSEQELEM_FAILED = 12;
    public static final int COFILTER_ERR_MOUTHDETECT_FAILED = 13;
    public static final int COFILTER_ERR_LEFTEYEETECT_FAILED = 14;
    public static final int COFILTER_ERR_RIGHTEYEDETECT_FAILED = 15;
    public static final int COFILTER_ERR_NOSE_FAILED = 16;

    public static final int COFILTER_JOB_EFFECT = 0;
    public static final int COFILTER_JOB_DONE = 1;
    public static final int COFILTER_JOB_SAVE = 2;

    /**
     * This is a public, non-final counter read while the class initializes. Static fields
     * initialize in textual order, so the constants below are numbered 0 (COFILTER_EYELARGE)
     * through 16 (COFILTER_MAKEUP), and filterId ends at 17. Because the values are not
     * compile-time constants, moving a line renumbers every filter after it.
     */
    public static int filterId = 0;
    public static final int COFILTER_EYELARGE = filterId++;
    public static final int COFILTER_CHINSLIM = filterId++;
    public static final int COFILTER_SMALLFACE = filterId++;
    public static final int COFILTER_BLEMISH = filterId++;
    public static final int COFILTER_PARTIALWHITE = filterId++;
    public static final int COFILTER_PHOTOGENIC = filterId++;
    
    public static final int COFILTER_FULLBLEMISH = filterId++;
    public static final int COFILTER_SMILE = filterId++;
    public static final int COFILTER_FULLWHITE = filterId++;
    public static final int COFILTER_EYEBRIGHTNESS = filterId++;
    public static final int COFILTER_BABYSKIN = filterId++;
    public static final int COFILTER_MAGNIFY = filterId++;
    public static final int COFILTER_MINIFY = filterId++;
    public static final int COFILTER_SMALLHEAD = filterId++;
    public static final int COFILTER_SMALLBONE = filterId++;
    public static final int COFILTER_SMALLCHIN = filterId++;
    public static final int COFILTER_MAKEUP = filterId++;

    /**
     * Both level arrays have one slot per AutoOperationType ordinal. touchSlim is kept by
     * reference when set, and touchParamsType keeps the index of the touch kind.
     */
    public static class Operation implements Parcelable {
        private final int[] rLevels;
        private final int[] lLevels;

        private TouchParams touchSlim[];
        private int touchParamsType;

        public Operation() {
            rLevels = new int[AutoOperationType.values().length];
            lLevels = new int[AutoOperationType.values().length];
        }

        /**
         * Makes a deep copy: both arrays are cloned and each TouchParams is rebuilt through its
         * copy constructor. touchParamsType is copied only when touchSlim is non-null, so
         * otherwise it stays 0. A null argument yields an operation with all levels at zero.
         */
        public Operation(Operation op) {
            if (op != null) {
                int[] tmp = new int[op.rLevels.length];
                System.arraycopy(op.rLevels, 0, tmp, 0, tmp.length);
                rLevels = tmp;

                tmp = new int[op.lLevels.length];
                System.arraycopy(op.lLevels, 0, tmp, 0, tmp.length);
                lLevels = tmp;

                if (op.touchSlim != null) {
                    touchSlim = new TouchParams[op.touchSlim.length];
                    for (int i = 0; i < touchSlim.length; i++) {
                        touchSlim[i] = new TouchParams(op.touchSlim[i]);
                    }
                    touchParamsType = op.touchParamsType;
                }
            } else {
                rLevels = new int[AutoOperationType.values().length];
                lLevels = new int[AutoOperationType.values().length];
            }
        }

        /**
         * level goes into rLevels and realLevel into lLevels. For example, set(EYES_BIG, 40, 25)
         * puts 40 in rLevels and 25 in lLevels at EYES_BIG's ordinal.
         */
        public Operation set(AutoOperationType type, int level, int realLevel) {
            lLevels[type.ordinal()] = realLevel;
            rLevels[type.ordinal()] = level;
            return this;
        }

        /**
         * Returns the value that set stored as realLevel; getLLevels below returns the one stored
         * as level.
         */
        public int getRLevels(AutoOperationType type) {
            return lLevels[type.ordinal()];
        }

        public int getLLevels(AutoOperationType type) {
            return rLevels[type.ordinal()];
        }

        /**
         * Set touch params without touch type
         */
        public Operation touchSlim(TouchParams[] params) {
            touchSlim = params;
            return this;
        }

        /**
         * Unlike the one-argument overload, this also records type.index. The one-argument form
         * leaves the previous touch index in place.
         */
        public Operation touchSlim(TouchParams[] params, TouchOperationType type) {
            touchSlim = params;
            touchParamsType = type.index;
            return this;
        }

        public TouchParams[] getTouchParams() {
            return touchSlim;
        }

        /**
         * True only when no level in either array is above zero and there are no touch params
         * (null or length 0). Negative levels count as empty.
         */
        public boolean isEmpty() {
            for (int levels : lLevels) {
                if (levels > 0) {
                    return false;
                }
            }
            for (int levels : rLevels) {
                if (levels > 0) {
                    return false;
                }
            }
            if (touchSlim == null || touchSlim.length <= 0) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Lists only features with a level above zero. For example, after set(SKIN_WHITENING, 50,
         * 30) the result is "Operation[SKIN_WHITENING l30 r50 ]". A touch array adds
         * "touch(<index>)" followed by its length.
         */
        @Override
        public String toString() {
            StringBuilder operationString = new StringBuilder();
            operationString.append("Operation[");
            for (AutoOperationType operationType : AutoOperationType.values()) {
                int levelL = lLevels[operationType.ordinal()];
                int levelR = rLevels[operationType.ordinal()];
                if (levelL > 0 || levelR > 0) {
                    operationString.append(operationType.name()).append(" l").append(levelL).append(" r")
                            .append(levelR).append(" ");
                }
            }
            if (touchSlim != null) {
                operationString.append("touch(").append(touchParamsType).append(")").append(touchSlim.length);
            }
            operationString.append("]");
            return operationString.toString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The field order written here must match the order read back in Operation(Parcel). Parcel
         * writes a marker for a null typed array, and createTypedArray turns that back into null,
         * so a missing touchSlim survives the round trip.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeIntArray(rLevels);
            dest.writeIntArray(lLevels);
            dest.writeTypedArray(touchSlim, flags);
            dest.writeInt(touchParamsType);
        }

        private Operation(Parcel in) {
            rLevels = in.createIntArray();
            lLevels = in.createIntArray();
            touchSlim = in.createTypedArray(TouchParams.CREATOR);
            touchParamsType = in.readInt();
        }

        public static final Parcelable.Creator<Operation> CREATOR = new Parcelable.Creator<Operation>() {

            @Override
            public Operation createFromParcel(Parcel source) {
                return new Operation(source);
            }

            @Override
            public Operation[] newArray(int size) {
                return new Operation[size];
            }
        };
    }

    /**
     * All six rectangles start empty and are public and mutable. Region readers copy values into
     * them rather than replacing them.
     */
    public static class FaceRegion implements Parcelable {
        public Rect face, leftEye, rightEye, nose, mouth, chin;

        public FaceRegion() {
            face = new Rect();
            leftEye = new Rect();
            rightEye = new Rect();
            nose = new Rect();
            mouth = new Rect();
            chin = new Rect();

        }

        public void setFaceRegion(int left, int top, int right, int bottom) {
            face.set(left, top, right, bottom);

        }

        public void setLeftEyeRegion(int left, int top, int right, int bottom) {
            leftEye.set(left, top, right, bottom);

        }

        public void setRightEyeRegion(int left, int top, int right, int bottom) {
            rightEye.set(left, top, right, bottom);
        }

        public void setMouthRegion(int left, int top, int right, int bottom) {
            mouth.set(left, top, right, bottom);
        }

        public void setNoseRegion(int left, int top, int right, int bottom) {
            nose.set(left, top, right, bottom);
        }

        public void setChinRegion(int left, int top, int right, int bottom) {
            chin.set(left, top, right, bottom);
        }

        /**
         * Measures from the left edge of the left eye to the right edge of the right eye. With
         * unset rectangles this is 0.
         */
        public float eyesDistance() {
            return rightEye.right - leftEye.left;
        }

        /**
         * Scale is max divided by eye distance, times 1.2, capped at 1.1. For example, max 200 and
         * distance 240 give 1.0, and distance 100 gives 2.4, capped to 1.1. With a distance of 0
         * and max above 0, float division yields Infinity, so the cap 1.1 is returned.
         */
        public float getFaceScale(int max) {
            return Math.min(1.1f, (float) max / eyesDistance() * 1.2f);
        }

        /**
         * Same ratio without the 1.2 factor, capped at 1.5. For example, max 200 and distance 200
         * give 1.0, and distance 100 gives 2.0, capped to 1.5.
         */
        public float getEyesScale(int max) {
            return Math.min(1.5f, (float) max / eyesDistance());
        }

        @Override
        public String toString() {
            return "FaceRegion face=" + face + ", lEye=" + leftEye + ", rEye=" + rightEye + ", mouth=" + mouth
                    + ", chin=" + chin + ", nose=" + nose;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Order is face, leftEye, rightEye, nose, mouth, chin, which FaceRegion(Parcel) must read
         * back in the same sequence. toString prints them in a different order, which does not
         * matter.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(face, flags);
            dest.writeParcelable(leftEye, flags);
            dest.writeParcelable(rightEye, flags);
            dest.writeParcelable(nose, flags);
            dest.writeParcelable(mouth, flags);
            dest.writeParcelable(chin, flags);
        }

        private FaceRegion(Parcel in) {
            face = in.readParcelable(Rect.class.getClassLoader());
            leftEye = in.readParcelable(Rect.class.getClassLoader());
            rightEye = in.readParcelable(Rect.class.getClassLoader());
            nose = in.readParcelable(Rect.class.getClassLoader());
            mouth = in.readParcelable(Rect.class.getClassLoader());
            chin = in.readParcelable(Rect.class.getClassLoader());
        }

        public static final Parcelable.Creator<FaceRegion> CREATOR = new Parcelable.Creator<FaceRegion>() {

            @Override
            public FaceRegion createFromParcel(Parcel source) {
                return new FaceRegion(source);
            }

            @Override
            public FaceRegion[] newArray(int size) {
                return new FaceRegion[size];
            }
        };
    }

    /**
     * Copies every pixel into a row-major array with a stride equal to the width. For example, a
     * 4x3 bitmap gives 12 ints, and pixel (x, y) is at y*4+x.
     */
    private static int[] getData(Bitmap bitmap) {
        final int[] pixelData = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixelData, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixelData;
    }

    /**
     * Never access directly!!
     */
    private static volatile boolean inited = false;

    public native int cosmeticFilter(int cam_mode, Bitmap srcBitmap, Bitmap dstBitmap, int scale, int mode,
            int hairColor, int skinColor, TouchParams[] touchParams, int degOfBlur, int degOfAcne,
            int degOfContrast, int degOfHighlight, int degOfSaturation, int degOfVigneting, int degOfHighPass,
            int degOfDistortion, int degOfReshape, int degOfReshapeCrop, int degOfWhitening, int degOfSmallEye,
            int degOfBigEye, int degOfWideEye, int degOfSlimCheek, int degOfRemoveStain, int degOfSplit,
            boolean isRelease, boolean isFrontCamera);

    public native int cosmeticFilterCapture(int cam_mode, int[] pColor, int[] faceRect, int mode, int degOfBlur,
            int degOfAcne, int degOfContrast, int degOfHighlight, int degOfSaturation, int skinColor, int hairColor,
            TouchParams[] touchParams);

    // Stand-in for libCosmeticFilter (device code, not rebuilt here): the engine keeps the face
    // region and the image it is given, and process hands the image back unretouched.
    private FaceRegion region;
    private Bitmap image;

    /**
     * Keeps the caller's object itself, so later edits to regionEntry show up in what
     * nativeGetFaceRegion returns.
     */
    public int nativeSetFaceRegion(FaceRegion regionEntry) {
        region = regionEntry;
        return COFILTER_ERR_OK;
    }

    /**
     * Until a region has been set, this reports face detection failed and leaves regionEntry
     * untouched. Afterwards each rectangle's coordinates are copied into regionEntry's existing
     * Rects, so regionEntry's rectangles must be non-null.
     */
    public int nativeGetFaceRegion(FaceRegion regionEntry) {
        if (region == null) {
            return COFILTER_ERR_FACEDETECT_FAILED;
        }
        regionEntry.face.set(region.face);
        regionEntry.leftEye.set(region.leftEye);
        regionEntry.rightEye.set(region.rightEye);
        regionEntry.nose.set(region.nose);
        regionEntry.mouth.set(region.mouth);
        regionEntry.chin.set(region.chin);
        return COFILTER_ERR_OK;
    }

    public void nativeSetUndoBufferSize(int undoEntries) {
    }

    public native int nativeGetUndoBufferSize();

    public native void nativeSetDensity(int density);

    /**
     * op and save are not read. The stored image is drawn at the origin of preview, which must be
     * a mutable bitmap for Canvas. Any part beyond preview's bounds is clipped.
     */
    public int process(Operation op, Bitmap preview, boolean save) {
        if (image == null) {
            return COFILTER_ERR_SRCIMAGE_EMPTY;
        }
        new android.graphics.Canvas(preview).drawBitmap(image, 0, 0, null);
        return COFILTER_ERR_OK;
    }

    /**
     * Stores an immutable ARGB_8888 copy, so later changes to original do not reach process.
     * Passing null clears the image, and process then returns COFILTER_ERR_SRCIMAGE_EMPTY.
     */
    public int setImage(Bitmap original) {
        image = original == null ? null : original.copy(Bitmap.Config.ARGB_8888, false);
        return COFILTER_ERR_OK;
    }

    public native int faceRecognize();

    public native int getFilterStatus();

    public native void initWarpInfo();

    public native void releaseFaceRegionPre();

    public void releaseTouchCache() {
    }

    public native void initVignettingOutFocusCosmetic(int w, int h);

    public native void releaseVignettingOutFocusCosmetic();

    static native boolean setAppName(byte[] appName);

    /**
     * Accepts null. A failing close is logged as a warning instead of being thrown, so it cannot
     * hide an earlier exception from a finally block.
     */
    private static void closeStreamSilently(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                LOG.warn(e);
            }
        }
    }

    @Deprecated
    private enum FaceRecognizeData {
        // @formatter:off
        LEFT_EYE("linecamera_lefteye_v1"), 
        RIGHT_EYE("linecamera_righteye_v1"), 
        FACE("linecamera_face_v1"), 
        MOUTH("linecamera_mouth_v1");
        // @formatter:on

        private final int resId;
        private final String fileName;

        private FaceRecognizeData(String fileName) {
            this.resId = 0;
            this.fileName = fileName;
        }

        /**
         * An existing file counts as success, whatever its contents. Otherwise the resource is
         * copied in 1024-byte chunks until read returns 0 or less. Any IOException makes the
         * result false, and the finally block closes both streams whichever path was taken.
         */
        private boolean copyDataToDisk(Context ctx, File directory) {
            boolean result = false;
            InputStream in = null;
            OutputStream out = null;
            File target = new File(directory, fileName);
            LOG.debug("copyDataToDisk0 " + target);
            if (target.exists()) {
                LOG.debug("copyDataToDisk1 already exists.");
                // Already exists, so skip copy.
                result = true;
            } else {
                try {
                    in = ctx.getResources().openRawResource(resId);
                    out = new FileOutputStream(target);

                    byte[] buffer = new byte[1024];
                    int readLength = -1;

                    while ((readLength = in.read(buffer)) > 0) {
                        out.write(buffer, 0, readLength);
                    }
                    out.flush();
                    out.close();
                    in.close();

                    LOG.debug("copyDataToDisk2 succeed.");
                    result = true;
                } catch (IOException e) {
                    LOG.warn("copyDataToDisk3 failed.");
                    result = false;
                } finally {
                    closeStreamSilently(in);
                    closeStreamSilently(out);
                }
            }

            return result;
        }

        /**
         * Copies in declaration order (LEFT_EYE, RIGHT_EYE, FACE, MOUTH) and stops at the first
         * failure, leaving any files already copied in place.
         */
        static boolean copyAllDataToDir(Context ctx, File destDir) {
            for (FaceRecognizeData data : FaceRecognizeData.values()) {
                if (!data.copyDataToDisk(ctx, destDir)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * A null directory counts as missing data. Otherwise every file must exist, but only
         * existence is checked.
         */
        static boolean checkAllDataExistInDir(File filesDir) {
            if (filesDir == null) {
                return false;
            }

            for (FaceRecognizeData data : FaceRecognizeData.values()) {
                File faceData = new File(filesDir, data.fileName);
                if (!faceData.exists()) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Check face recognize data exists in internal storage or external storage, if not then copy to disk.
         */
        static File prepareAllData(Context ctx) {
            File result = ctx.getFilesDir();
            if (checkAllDataExistInDir(result)) {
                LOG.debug("prepareAllData1 " + result);
            } else {
                boolean externalStorageExist = Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED);
                if (externalStorageExist == true) {
                    File externalFiles = ctx.getExternalFilesDir(null);
                    if (checkAllDataExistInDir(externalFiles)) {
                        result = externalFiles;
                        LOG.debug("prepareAllData2 " + result);
                    } else if (copyAllDataToDir(ctx, externalFiles)) {
                        result = externalFiles;
                        LOG.debug("prepareAllData3 " + result);
                    } else if (copyAllDataToDir(ctx, result)) { // copy data to internal directory.
                        LOG.debug("prepareAllData4 " + result);
                    } else {
                        result = null;
                    }
                } else {
                    // prepare in internal storage.
                    if (copyAllDataToDir(ctx, result)) {
                        LOG.debug("prepareAllData4 " + result);
                    } else {
                        result = null;
                    }
                }

            }

            return result;
        }

    }

    /**
     * Synchronized with the flag check so the library loads at most once. Throwable is caught
     * because a load failure arrives as an Error such as UnsatisfiedLinkError. On failure the
     * error goes to FilterLibHelper.processError and inited stays false, so a later call tries
     * again. The profiler logs the timing in both cases.
     */
    static synchronized void init() {
        if (!inited) {
            HandyProfiler profiler = new HandyProfiler(ImageLogger.LOG);
            try {
                System.loadLibrary("CosmeticFilter");
                inited = true;
            } catch (Throwable t) {
                FilterLibHelper.processError(t);
            } finally {
                profiler.tockWithInfo("load CosmeticFilter.so");
            }
        }
    }

    static {
        // Runs when the class initializes, so the library is loaded before any native method on an
        // instance can be called.
        init();          
    }
}
