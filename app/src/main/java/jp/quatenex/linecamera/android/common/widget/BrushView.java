/*
 * Records paint and eraser strokes as command objects drawn on an offscreen bitmap, with pinch
 * zoom, snapshot-based undo, and saving and restoring strokes through a Bundle. Touch events pass
 * through onTouchEvent and processTouchEvent, which either zoom by changing the matrix shared with
 * both brushes or forward the event to the active brush. A brush hands each finished stroke to
 * brushCommandListener.pushCommand, which appends it to commandStack and pushes a full copy onto
 * commandContainerStack as an undo snapshot. Undo rebuilds commandStack from the previous snapshot
 * and posts a delayed message whose handler replays every command on a worker thread. commandStack
 * is locked on its own monitor whenever undo changes it or that replay reads it.
 */
package jp.quatenex.linecamera.android.common.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Stack;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.utils.graphics.PointF;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.common.android.utils.helper.TouchHelper;
import jp.quatenex.common.android.utils.helper.ViewHelper;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.util.CameraBitmapDecoder;
import jp.quatenex.linecamera.android.common.util.ELog;
import jp.quatenex.linecamera.android.edit.brush.BrushCommand;
import jp.quatenex.linecamera.android.edit.brush.BrushEffectInfo;
import jp.quatenex.linecamera.android.edit.brush.BrushEffectType;
import jp.quatenex.linecamera.android.edit.brush.BrushHelper;
import jp.quatenex.linecamera.android.edit.brush.BrushSaveInstance;
import jp.quatenex.linecamera.android.edit.brush.EraserAddCommand;
import jp.quatenex.linecamera.android.edit.brush.EraserBrush;
import jp.quatenex.linecamera.android.edit.brush.PaintAddCommand;
import jp.quatenex.linecamera.android.edit.brush.PaintBrush;
import jp.quatenex.linecamera.android.edit.filter.HandyFilter;
import jp.quatenex.linecamera.android.edit.filter.NullHandyFilterImpl;

/**
 * Nothing is drawn until the first onDraw, which captures the matrix and creates the bitmap. The
 * brushes draw into myCanvas and use the same matrix object this view zooms.
 */
public class BrushView extends ImageView {
    /**
     * Scale bounds enforced in getZoomMatrixValues: a scale below 1 is raised to 1, and a scale
     * above 4 is replaced by the last accepted matrix.
     */
    private static final float MIN_ZOOM_SCALE = 1.0f;
    private static final float MAX_ZOOM_SCALE = 4.0f;
    /**
     * Minimum pointer spacing from TouchHelper.spacingSafely below which startZoom does not enter
     * zoom mode and zoom ignores the move.
     */
    private static final int MULTI_TOUCH_AVALIABLE_DISTANCE = 20;
    private static final int MSG_REDRAW = 0;
    /**
     * Milliseconds before a queued redraw runs. Undo removes any pending MSG_REDRAW first, so
     * quick repeated undos end in a single redraw.
     */
    private static final int MSG_DELAY = 50;
    /**
     * Cap on undo snapshots. When a listener is set, its count is added to this view's own count
     * before the cap is checked.
     */
    private static final int MAX_COMMAND_CONTAINER_STACK_SIZE = 30;

    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState.
     */
    private static final String PARAM_VIEW_WIDTH = "paramViewWidth";
    private static final String PARAM_VIEW_HEIGHT = "paramViewHeight";
    private static final String PRAM_BRUSH_PROPERTIES_LIST = "paramBrushProperties";
    private static final String PARAM_VIEW_ENABLED = "paramViewEnabled";
    private static final String PARAM_IS_COMMAND_CONTAINER_EMPTY = "paramIsCommandContainerEmpty";
    private static final String PARAM_CURRENT_PAINT_EFFECT_INFO = "paramCurrentPaintEffectInfo";
    private static final String PARAM_CURRENT_ORIGIN_PAINT_EFFECT_INFO = "paramOriginPaintEffectInfo";
    private static final String PARAM_IS_MULTI_TOUCH_ENABLED = "paramIsMultiTouchEnabled";

    /**
     * Chooses which brush gets touch events, thickness changes and forced touch-up.
     */
    public static enum BrushType {
        PAINT(0),
        ERASER(1);
        int type = 0;
        private BrushType(int val) {
            type = val;
        }
    }

    /**
     * Undo history. Each entry is a full copy of commandStack taken after a stroke, or null when
     * clearAll ran. The top entry matches the current drawing.
     */
    private Stack<Stack<BrushCommand>> commandContainerStack;
    /**
     * Canvas over safeBitmap. initCanvas replaces it whenever the bitmap changes and gives the
     * same object to both brushes.
     */
    private Canvas myCanvas;
    private PaintBrush paintBrush = new PaintBrush();
    private EraserBrush eraserBrush = new EraserBrush();
    /**
     * Commands currently shown, in drawing order. reDraw replays it on a worker thread while
     * holding its monitor.
     */
    private Stack<BrushCommand> commandStack = new Stack<BrushCommand>();
    /**
     * Commands removed by a clearAll made while no snapshots existed, so that undoing that clear
     * can bring them back.
     */
    private Stack<BrushCommand> backUpCommandStack = new Stack<BrushCommand>();
    private SafeBitmap safeBitmap;
    private Context context;
    private BrushType brushType;
    /**
     * Never null: the setter replaces null with NullOnBrushTouchListener.INSTANCE.
     */
    private OnBrushTouchListener brushTouchListener = NullOnBrushTouchListener.INSTANCE;

    private boolean isFullScreenMode = false;
    private int originalViewWidth = 0;
    private int originalViewHeight = 0;
    /**
     * When false, undo with no snapshots still removes single commands from commandStack through
     * undoBackgroundView.
     */
    private boolean isFrontView = true;

    /**
     * Optional external history. When it is set, its count shares the snapshot cap, and its oldest
     * entry is dropped first.
     */
    private OnCommandContainerListener commandContainerListener;
    private HandyFilter handyFilter = NullHandyFilterImpl.INSTANCE;


    private PointF midPoint = new PointF();
    private PointF newMidPoint = new PointF();

    private boolean isMultiTouchEnabled = true;
    /**
     * Set by startZoom and cleared on ACTION_UP by onTouchUp. While it is true, moves zoom instead
     * of drawing.
     */
    private boolean isMultiTouchMode = false;
    /**
     * Pointer spacing when the second finger went down. zoom scales by newDist / oldDist.
     */
    private float oldDist;
    /**
     * Current view transform. It stays null until the first onDraw copies the canvas matrix, and
     * both brushes hold this same object.
     */
    private Matrix matrix = null;
    /**
     * Matrix at the start of a pinch. Each move starts again from it, so scale factors do not
     * build on one another.
     */
    private Matrix savedMatrix = null;
    /**
     * Last matrix that passed the clamps. A pinch past MAX_ZOOM_SCALE falls back to its scale and
     * translation.
     */
    private Matrix prevMatrix = new Matrix();
    /**
     * Initial matrix captured in onDraw. resetMatrix copies it back, and zoomImmediately reads its
     * y translation.
     */
    private Matrix resetMatrix = null;
    /**
     * Offset at which safeBitmap is drawn in the view. It is the identity unless setSafeBitmap
     * gave deltas.
     */
    private Matrix bitmapTransMatrix = new Matrix();
    /**
     * Vertical offset: onDraw uses it as the lowest starting y translation and getZoomMatrixValues
     * as the highest. It is also passed to both brushes.
     */
    private float statusBarHeight = 0.0f;

    /**
     * Both brushes call this when a stroke is finished, and it records the command and the undo
     * snapshot.
     */
    BrushCommandListener brushCommandListener = new BrushCommandListener() {

        @Override
        public void pushCommand(BrushCommand command) {
            // The cap is checked before the push, so the new snapshot always fits under
            // MAX_COMMAND_CONTAINER_STACK_SIZE.
            checkStackMaxSize(command);
            commandStack.push(command);
            // A separate copy is stored, so later pushes or undo changes to commandStack do not
            // alter this history entry.
            Stack<BrushCommand> brushCommandStack = new Stack<BrushCommand>();
            brushCommandStack.addAll(commandStack);
            commandContainerStack.push(brushCommandStack);

            // Eraser strokes trigger no replay here. Only the paint brush's overlap and rolling
            // state is cleared before the stroke end is reported.
            if (command instanceof EraserAddCommand) {
                paintBrush.clearOverlapAndRollingPath();        // reset paintbrush variables
                sendStrokeEndStatus();
            } else {
                BrushEffectType paintEffect = getPaintBrushEffectType();
                if (paintEffect.isRollingEffectType()) {
                    sendStrokeEndStatus();
                } else {
                    // For non-rolling paint effects the bitmap is cleared and every command is
                    // replayed at once on this thread. A paint command is skipped when the next
                    // one has equal properties. For example, [P1 red 10, P2 red 10, eraser, P3]
                    // draws P2, the eraser and P3.
                    clearBitmap();
                    int commandStackSize = commandStack.size();
                    for (int i = 0; i < commandStackSize; i++) {
                        BrushCommand currentCommand = commandStack.get(i);
                        if (i + 1 < commandStackSize) {
                            BrushCommand nextCommand = commandStack.get(i + 1);
                            if (equalsPaintCommand(currentCommand, nextCommand)) {
                                continue;
                            }
                        }
                        currentCommand.doCommand(context, myCanvas);
                    }
                    sendStrokeEndStatus();
                }
            }
        }
    };

    public BrushView(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    public BrushView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Sets the defaults in order: PAINT brush type, the shared command listener on both brushes,
     * then the SIMPLE_WHITE origin effect.
     */
    private void init(Context context) {
        commandContainerStack = new Stack<Stack<BrushCommand>>();
        ViewHelper.setLayerTypeToSoftware(this);

        this.context = context;
        setBrushType(BrushType.PAINT);
        setCommandListener();
        paintBrush.setOriginBrushEffect(context, BrushEffectInfo.SIMPLE_WHITE);

        setStatusBarHeight();
    }

    /**
     * The filter is also stored here because onRestoreBrushCommandList applies it to the commands
     * it rebuilds.
     */
    public void setHandyFilter(HandyFilter handyFilter) {
        this.handyFilter = handyFilter;
        paintBrush.setHandyFilter(handyFilter);
    }

    private void setCommandListener() {
        paintBrush.setCommandListener(brushCommandListener);
        eraserBrush.setCommandListener(brushCommandListener);
    }

    /**
     * Drops the oldest snapshot, which sits at index 0, the bottom of the Stack. Returns false
     * when there is nothing to drop.
     */
    public boolean deleteFirstCommand() {
        boolean result = false;
        if (!commandContainerStack.isEmpty()) {
            commandContainerStack.remove(0);
            result = true;
        }

        return result;
    }

    /**
     * Without a listener, the oldest own snapshot goes once 30 exist. With one, the total is own
     * plus listener count. At 30 or more, the listener's oldest entry is always dropped, and an
     * own one only for an eraser command with 30 own. Example: own 20, listener 10, total 30:
     * listener drops one, own grows to 21.
     */
    private void checkStackMaxSize(BrushCommand command) {
        int currentStackSize = commandContainerStack.size();
        if (commandContainerListener == null) {
            if (currentStackSize >= MAX_COMMAND_CONTAINER_STACK_SIZE) {
                deleteFirstCommand();
            }
        } else {
            int totalStackSize = currentStackSize + commandContainerListener.getCount();
            if (totalStackSize >= MAX_COMMAND_CONTAINER_STACK_SIZE) {
                if (command instanceof EraserAddCommand && currentStackSize >= MAX_COMMAND_CONTAINER_STACK_SIZE) {
                    deleteFirstCommand();
                }
                commandContainerListener.deleteFirstCommand();
            }
        }
    }

    public void setOnCommandContainerListener(OnCommandContainerListener listener) {
        commandContainerListener = listener;
    }

    public void setOnBrushTouchListener(OnBrushTouchListener brushTouchListener) {
        if (brushTouchListener == null) {
            this.brushTouchListener = NullOnBrushTouchListener.INSTANCE;
        } else {
            this.brushTouchListener = brushTouchListener;
        }
    }

    public void setFrontViewFlag(boolean isFrontView) {
        this.isFrontView = isFrontView;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * Passes statusBarHeight to the brushes again.
     */
    public void setFullScreenMode(boolean isFullScreenMode) {
        this.isFullScreenMode = isFullScreenMode;
        setStatusBarHeight();
    }

    private void setStatusBarHeight() {
        paintBrush.setStatusBarHeight(statusBarHeight);
        eraserBrush.setStatusBarHeight(statusBarHeight);
    }

    public void setBrushType(BrushType brushType) {
        this.brushType = brushType;
    }

    public BrushType getBrushType() {
        return this.brushType;
    }

    /**
     * Only the brush of the current type is changed, so switching types keeps each brush's own
     * thickness.
     */
    public void setBrushThickness(int thickness) {
        if (this.brushType == BrushType.PAINT) {
            paintBrush.setThickness(thickness);
        } else if (this.brushType == BrushType.ERASER) {
            eraserBrush.setThickness(thickness);
        }
    }

    /**
     * Thickness of the eraser in ERASER mode, otherwise of the paint brush, cut to int.
     */
    public int getBrushThickness() {
        return (this.brushType == BrushType.ERASER) ? (int) eraserBrush.getThickness() : (int) paintBrush.getThickness();
    }

    public void setPaintBrushRollingImageRatio(float billboardRatio) {
        paintBrush.setRollingBitmapRatio(billboardRatio);
    }

    public void setOriginPaintBrushEffect(BrushEffectInfo object) {
        paintBrush.setOriginBrushEffect(context, object);
    }

    public void changeOriginPaintBrushEffect(BrushEffectInfo object) {
        paintBrush.setOriginBrushEffectWithoutReset(context, object);
    }

    public void setPaintBrushEffect(BrushEffectInfo object) {
        paintBrush.setBrushEffect(context, object);
    }

    public BrushEffectType getPaintBrushEffectType() {
        return paintBrush.getBrushEffectType();
    }

    public BrushEffectInfo getOriginPaintBrushEffectInfo() {
        return paintBrush.getOriginBrushEffectInfo();
    }

    public BrushEffectInfo getPaintBrushEffectInfo() {
        return paintBrush.getBrushEffectInfo();
    }

    public void setPaintBrushFillEffect(boolean isFill) {
        paintBrush.setFillEffect(isFill);
    }

    public boolean getPaintBrushFillEffect() {
        return paintBrush.getFillEffect();
    }

    /**
     * Returns null when BrushHelper reports the bitmap as transparent. getOriginalSafeBitmap
     * returns it either way.
     */
    public SafeBitmap getSafeBitmap() {
        boolean transparent = BrushHelper.isTransparentBitmap(context, this.safeBitmap);
        if (transparent) {
            return null;
        }
        return this.safeBitmap;
    }

    public SafeBitmap getOriginalSafeBitmap() {
        return this.safeBitmap;
    }

    /**
     * returns rect of the visible paths, excluding invisible area.
     */
    public Rect getEffectiveDrawingRect() {
        return getEffectiveDrawingRect(false);
    }

    /**
     * Union of the padded bounds of every PaintAddCommand path. Eraser commands add nothing, and
     * with no paint command the Rect stays empty. When true, every undo snapshot is scanned too.
     */
    public Rect getEffectiveDrawingRect(boolean needInvisibleArea) {
        Rect rect = new Rect();

        if (needInvisibleArea) {
            for (Stack<BrushCommand> commandStack : commandContainerStack) {
                if (commandStack != null) {
                    computeDrawingRect(rect, commandStack);
                }
            }
        }
        computeDrawingRect(rect, commandStack);

        return rect;
    }

    /**
     * The first path seeds rect clamped to 0..originalViewWidth and 0..originalViewHeight, and
     * later paths only widen it. Example: strokeWidth 5 gives offset 10, so bounds
     * (30,40)-(100,120) become (20,30)-(110,130).
     */
    private void computeDrawingRect(Rect rect, Stack<BrushCommand> commandStack) {
        for (BrushCommand command : commandStack) {
            if (command instanceof PaintAddCommand) {
                Path path = ((PaintAddCommand) command).path;
                // The int cast binds before the multiplication, so a width of 5.6 gives 5 * 2 =
                // 10.
                int offset = (int) ((PaintAddCommand) command).strokeWidth * 2; // margin around the stroke

                RectF rectF = new RectF();
                path.computeBounds(rectF, true);

                //make integer
                int left = (int) (rectF.left - offset);
                int top = (int) (rectF.top - offset);
                int right = (int) (rectF.right + offset);
                int bottom = (int) (rectF.bottom + offset);
                // A rect of zero width or height also counts as empty here and is replaced, not
                // widened.
                if (rect.isEmpty()) {
                    if (left < 0) {
                        left = 0;
                    }
                    if (top < 0) {
                        top = 0;
                    }
                    if (right > originalViewWidth) {
                        right = originalViewWidth;
                    }
                    if (bottom > originalViewHeight) {
                        bottom = originalViewHeight;
                    }
                    rect.set(left, top, right, bottom);
                } else {
                    setDrawingDstRect(rect, left, top, right, bottom);
                }
            }
        }
    }

    /*
     * getting dst rect which outputs result bitmap.
     */
    private void setDrawingDstRect(Rect dstRect, int left, int top, int right, int bottom) {
        // Moves each edge only outward, and never beyond 0 or the original view size.
        if (dstRect.left > left) {
            dstRect.left = (left >= 0) ? left : 0;
        }
        if (dstRect.top > top) {
            dstRect.top = (top >= 0) ? top : 0;
        }
        if (dstRect.right < right) {
            dstRect.right = (right <= originalViewWidth) ? right : originalViewWidth;
        }
        if (dstRect.bottom < bottom) {
            dstRect.bottom = (bottom <= originalViewHeight) ? bottom : originalViewHeight;
        }
    }

    /**
     * Used only when no snapshots exist and this is not the front view. It removes the last
     * command and posts a redraw.
     */
    private void undoBackgroundView() {
        if (isFrontView == false) {
            if (!commandStack.isEmpty()) {
                synchronized (commandStack) {
                    commandStack.pop();
                }
                handler.removeMessages(MSG_REDRAW);

                Message msg = new Message();
                msg.what = MSG_REDRAW;
                handler.sendMessageDelayed(msg, MSG_DELAY);
            }
        }
    }

    /**
     * Pops the top snapshot. If others remain, commandStack becomes a copy of the new top, or
     * empty when that top is the clearAll null marker. If none remain, a popped null or empty
     * entry restores the clearAll backup. Any other entry leaves its commands minus the last one.
     * Example: restored [r1,r2] plus a stroke gives [r1,r2,s], and undo leaves [r1,r2].
     */
    public void undo() {
        if (commandContainerStack.isEmpty()) {
            undoBackgroundView();
        } else {
            handler.removeMessages(MSG_REDRAW);
            Stack<BrushCommand> lastStack = commandContainerStack.pop();
            // Changes are made under the monitor that reDraw holds, so a running replay never sees
            // a half-rebuilt list.
            synchronized (commandStack) {
            if (commandContainerStack.isEmpty()) {
                if (lastStack == null || lastStack.isEmpty()) {
                    if (!backUpCommandStack.empty()) {
                        commandStack.clear();
                        commandStack.addAll(backUpCommandStack);
                        backUpCommandStack.clear();
                    }
                } else {
                    commandStack.clear();
                    commandStack.addAll(lastStack);
                    commandStack.pop();
                }
            } else {
                commandStack.clear();
                Stack<BrushCommand> peekBrushCommandStack = commandContainerStack.peek();
                if (peekBrushCommandStack != null) {
                    commandStack.addAll(peekBrushCommandStack);
                }
            }
            }

            // Delayed so that several undos in a row cost one replay. The earlier removeMessages
            // drops the pending one.
            Message msg = new Message();
            msg.what = MSG_REDRAW;
            handler.sendMessageDelayed(msg, MSG_DELAY);
        }
    }

    /**
     * The top snapshot decides: null gives CLEAR, and otherwise its last command gives ERASER or
     * PAINT. With no snapshots commandStack decides, and if both are empty the result is NONE.
     */
    public BrushCommand.CommandType getLastCommandType() {
        BrushCommand.CommandType type = BrushCommand.CommandType.NONE;
        if (!commandContainerStack.isEmpty()) {
            Stack<BrushCommand> lastStack = commandContainerStack.peek();
            if (lastStack == null) {
                type = BrushCommand.CommandType.CLEAR;
            } else {
                BrushCommand lastCommand = lastStack.peek();
                if (lastCommand instanceof EraserAddCommand) {
                    type = BrushCommand.CommandType.ERASER;
                } else {
                    type = BrushCommand.CommandType.PAINT;
                }
            }
        } else if (!commandStack.isEmpty()) {
            BrushCommand currentCommand = commandStack.peek();
            if (currentCommand instanceof EraserAddCommand) {
                type = BrushCommand.CommandType.ERASER;
            } else {
                type = BrushCommand.CommandType.PAINT;
            }
        }
        return type;
    }

    public int getCommandContainerSize() {
        return commandContainerStack.size();
    }

    /**
     * Returns a copy, so the caller cannot change the drawn commands.
     */
    public Stack<BrushCommand> getNewCommandStack() {
        Stack<BrushCommand> newCommandStack = new Stack<BrushCommand>();
        newCommandStack.addAll(commandStack);
        return newCommandStack;
    }

    public boolean hasBrushData() {
        return !commandStack.isEmpty();
    }

    public boolean isAvaliableUndo() {
        return !commandContainerStack.isEmpty();
    }


    /**
     * reset to original matrix and clear all commands and the bitmap
     */
    public void reset() {
        // Full reset: the matrix goes back to its initial value, and commands, backup, undo
        // history and pixels are all cleared.
        resetMatrix();
        paintBrush.clearOverlapAndRollingPath();
        commandStack.clear();
        backUpCommandStack.clear();
        commandContainerStack.clear();
        clearBitmap();
    }

    /**
     * matrix is non-null only after onDraw, which also sets resetMatrix. The brushes are given the
     * same object again, or null before the first draw.
     */
    public void resetMatrix() {
        if (matrix != null) {
            matrix.set(resetMatrix);
        }
        if (savedMatrix != null) {
            savedMatrix.reset();
        }
        paintBrush.setMatrix(matrix);
        eraserBrush.setMatrix(matrix);
    }

    /**
     * The backup is taken only when no snapshots exist, because otherwise undo gets the old
     * commands from the snapshots. The null entry marks the clear for undo and getLastCommandType.
     */
    public void clearAll() {
        if (commandContainerStack.isEmpty()) {
            if (!commandStack.isEmpty()) {
                backUpCommandStack.clear();
                backUpCommandStack.addAll(commandStack);
            }
        }
        commandStack.clear();
        commandContainerStack.push(null);
        paintBrush.clearOverlapAndRollingPath();
        clearBitmap();
    }

    /**
     * Makes every pixel transparent and requests a repaint. It does nothing when no bitmap exists
     * yet.
     */
    private void clearBitmap() {
        if (safeBitmap != null) {
            Bitmap bitmap = safeBitmap.getBitmap();
            if (bitmap != null) {
                bitmap.eraseColor(Color.TRANSPARENT);
                invalidate();
            }
        }
    }

    /**
     * After release, the next onDraw creates a new bitmap through initSafeBitmap.
     */
    public void releaseBitmap() {
        if (safeBitmap != null) {
            safeBitmap.release();
            safeBitmap = null;
        }
    }

    /**
     * Created with no Looper argument, so it runs on the thread that built the view. MSG_REDRAW
     * starts an asynchronous replay.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REDRAW) {
                reDrawAsync();
            }
        }
    };

    /**
     * Latest replay task. processTouchEvent refuses touches until it has finished.
     */
    HandyAsyncTaskEx reDrawTask;

    /**
     * A still-running redraw is told to stop through reDrawCancelled, and a new one always starts.
     * The old loop resets the flag when it notices it. A new run also clears the flag once it
     * holds the lock, so a flag left set by a task that already ended does not stop it.
     */
    private void reDrawAsync() {
        if (reDrawTask != null && reDrawTask.getStatus() != AsyncTask.Status.FINISHED) {
            reDrawCancelled = true;
            reDrawTask.cancel(false);
        } else {
            reDrawCancelled = false;
        }
        reDrawTask = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() {
                return reDraw(myCanvas);
            }

            @Override
            public void onResult(boolean result, Exception e) {
                // The view is repainted only when reDraw returns true, that is when a bitmap
                // existed and the loop was not cancelled.
                if (result == true) {
                    invalidate();
                }
            }
        });
        reDrawTask.executeOnMultiThreaded();
    }

    /**
     * volatile so that a flag set on the UI thread is seen by the replay loop on the worker
     * thread.
     */
    volatile boolean reDrawCancelled = false;

    /**
     * Erases the bitmap and replays commandStack in order under its monitor. Before each paint
     * command the brush's overlap and rolling paths and previous command are set from it, and they
     * are cleared before other commands. Returns false without a bitmap or when cancelled, and
     * true otherwise, also for an empty stack.
     */
    private boolean reDraw(Canvas canvas) {
        boolean result = false;
        if (safeBitmap != null) {
            Bitmap bitmap = safeBitmap.getBitmap();
            if (bitmap != null) {
                synchronized (commandStack) {
                    reDrawCancelled = false;
                    bitmap.eraseColor(Color.TRANSPARENT);
                    if (!commandStack.isEmpty()) {
                        int commandStackSize = commandStack.size();
                        for (int i = 0; i < commandStackSize; i++) {
                            // Checked before each command. A cancelled run leaves the bitmap
                            // partly drawn, and the next run erases it.
                            if (reDrawCancelled) {
                                reDrawCancelled = false;
                                return result;
                            }
                            BrushCommand currentCommand = commandStack.get(i);
                            if (i + 1 < commandStackSize) {
                                BrushCommand nextCommand = commandStack.get(i + 1);
                                if (equalsPaintCommand(currentCommand, nextCommand)) {
                                    continue;
                                }
                            }

                            if (currentCommand instanceof PaintAddCommand) {
                                PaintAddCommand paintCommand = (PaintAddCommand) currentCommand;
                                paintBrush.setOverlapAndRollingPath(paintCommand.path, paintCommand.pathList, paintCommand.rollingProperList);
                                paintBrush.setPrevCommand(paintCommand);
                            } else {
                                paintBrush.clearOverlapAndRollingPath();        // reset paintbrush variables
                                paintBrush.setPrevCommand(null);
                            }
                            currentCommand.doCommand(context, canvas);
                        }
                        result = true;
                    } else {
                        paintBrush.clearOverlapAndRollingPath();        // reset paintbrush variables
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * True only when both are PaintAddCommand and the current one reports equal type, stroke
     * width, fill and effect info for the next. Eraser commands never match.
     */
    private boolean equalsPaintCommand(BrushCommand currentCommand, BrushCommand nextCommand) {
        boolean equals = false;
        if (currentCommand instanceof PaintAddCommand) {
            if (nextCommand instanceof PaintAddCommand) {
                PaintAddCommand currPaintCommand = (PaintAddCommand) currentCommand;
                PaintAddCommand nextPaintCommand = (PaintAddCommand) nextCommand;
                equals = currPaintCommand.equalsProperties(nextPaintCommand.type, nextPaintCommand.strokeWidth, nextPaintCommand.enabledFillEffect, nextPaintCommand.brushEffectInfo);
            }
        }
        return equals;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            if (matrix == null || savedMatrix == null) {
                matrix = canvas.getMatrix();
                matrix.getValues(drawMatrixValues);
                if(drawMatrixValues[Matrix.MTRANS_Y] < statusBarHeight) {
                    drawMatrixValues[Matrix.MTRANS_Y] = statusBarHeight;
                }
                matrix.setValues(drawMatrixValues);
                savedMatrix = new Matrix(matrix);
                resetMatrix = new Matrix(matrix);
                paintBrush.setMatrix(matrix);
                eraserBrush.setMatrix(matrix);
            }
            canvas.setMatrix(matrix);
            initSafeBitmap(this.getWidth(), this.getHeight());
            // Non-identity only after setSafeBitmap with an offset. The bitmap is then drawn at
            // that offset.
            if(!bitmapTransMatrix.isIdentity()) {
                canvas.drawBitmap(this.safeBitmap.getBitmap(), bitmapTransMatrix, null);
            } else {
                canvas.drawBitmap(this.safeBitmap.getBitmap(), 0, 0, null);
            }

            // The in-progress stroke is drawn live only for the paint brush.
            if (this.brushType == BrushType.PAINT) {
                paintBrush.processDraw(canvas);
            }
        } catch (Exception e) {
            ELog.w(e);
        }
    }

    /**
     * Reused on every draw to avoid an allocation per frame.
     */
    private float[] drawMatrixValues = new float[9];

    /*
     * Creates the drawing bitmap and its canvas once the size is known and no bitmap exists yet.
     */
    private void initSafeBitmap(int width, int height) {
        //set default view size
        if(safeBitmap == null &&  width > 0 && height > 0) {
            // Only the first size is kept, or the one restored from a Bundle. Later bitmaps then
            // do not change the bounds computeDrawingRect clamps to.
            if(originalViewWidth == 0 || originalViewHeight == 0) {
                originalViewWidth = width;
                originalViewHeight = height;
            }
            // A bitmap created here matches the view, so it is drawn at the origin.
            bitmapTransMatrix.reset();
            this.safeBitmap = CameraBitmapDecoder.createBitmap(width, height, Bitmap.Config.ARGB_8888, "BrushView.bitmap"+this.hashCode(), 0);
            initCanvas(this.safeBitmap);
        }
    }

    /**
     * Adopts an external bitmap drawn at (xDelta, yDelta), and its canvas is moved by the negative
     * offset so view coordinates land correctly. Example: delta (100,50), a stroke at view
     * (130,80) is stored at bitmap (30,30). Null or recycled bitmaps are ignored, and the old
     * bitmap is released first.
     */
    public void setSafeBitmap(SafeBitmap safeBitmap, int xDelta, int yDelta) {
        if(safeBitmap != null) {
            Bitmap b = safeBitmap.getBitmap();
            if(b != null && !b.isRecycled()) {
                bitmapTransMatrix.setTranslate(xDelta, yDelta);
                releaseBitmap();
                this.safeBitmap = safeBitmap;
                initCanvas(this.safeBitmap);
                Matrix m = new Matrix();
                m.setTranslate(-xDelta, -yDelta);
                myCanvas.setMatrix(m);
            }
        }
    }

    /**
     * Returns a copy, so callers cannot move the drawn bitmap.
     */
    public Matrix getBitmapTransMatrix() {
        return new Matrix(bitmapTransMatrix);
    }


    /**
     * Both brushes must get the new canvas, or they would keep drawing into the released bitmap.
     */
    private void initCanvas(SafeBitmap bitmap) {
        myCanvas = new Canvas(bitmap.getBitmap());
        myCanvas.drawColor(Color.TRANSPARENT);
        paintBrush.setCanvas(myCanvas);
        eraserBrush.setCanvas(myCanvas);
    }

    /**
     * Returns false while a replay runs, refusing the gesture. getAction is not masked, so only
     * the second pointer's down and up match their cases, and other pointer actions go to the
     * brush. Zoom start makes the brush finish its stroke, zoom moves and the final up after
     * zooming are consumed, and everything else goes to the brush.
     */
    public boolean processTouchEvent(MotionEvent event) {
        boolean result = false;
        if (reDrawTask != null && reDrawTask.getStatus() != AsyncTask.Status.FINISHED) {
            result = false;
        } else {
            result = true;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_POINTER_2_DOWN:
                    startZoom(event);
                    if (isMultiTouchMode) {
                        processMultiTouch(event.getX(), event.getY());
                        return result;
                    }
                    break;

                case MotionEvent.ACTION_POINTER_2_UP:
                    return result;
                case MotionEvent.ACTION_MOVE:
                    if (isMultiTouchMode == true) {
                        zoom(event);
                        return result;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if(onTouchUp()) {
                        brushTouchListener.endStroke();
                        return result;
                    }
            }
            // Reached for ACTION_DOWN, non-zoom moves and non-zoom ups. The brush's answer
            // replaces result.
            result = processBrushTouchEvent(event);
        }
        return result;
    }

    /**
     * Returns true only when a zoom was active. It then leaves zoom mode and calls
     * setCheckActionMove(true) on the active brush, and the up is not forwarded.
     */
    private boolean onTouchUp() {
        boolean result = true;
        if(isMultiTouchMode) {
            isMultiTouchMode = false;

            if(brushType == BrushType.PAINT) {
                paintBrush.setCheckActionMove(true);
            } else if(brushType == BrushType.ERASER) {
                eraserBrush.setCheckActionMove(true);
            }
        } else {
            result = false;
        }
        return result;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        if (!this.isEnabled()) {
            result = super.onTouchEvent(event);
        } else {
            if(brushTouchListener != null) {
                brushTouchListener.onTouch(event);
            }
            result = processTouchEvent(event);
        }
        return result;
    }

    private boolean processBrushTouchEvent(MotionEvent event) {
        boolean ret = false;
        if (this.brushType == BrushType.PAINT) {
            ret = paintBrush.processTouchEvent(this, event);
        } else if (this.brushType == BrushType.ERASER) {
            ret = eraserBrush.processTouchEvent(this, event);
        }

        return ret;
    }

    /**
     * Any type other than PAINT goes to the eraser.
     */
    private void processMultiTouch(float x, float y) {
        if (this.brushType == BrushType.PAINT) {
            paintBrush.forceTouchUp(this, x, y);
        } else {
            eraserBrush.forceTouchUp(this, x, y);
        }
    }

    private void sendStrokeEndStatus() {
        if (brushTouchListener != null) {
            brushTouchListener.endStroke();
        }
    }

    /**
     * With multi-touch disabled, zoom mode is still set and a warning shown, so the stroke ends
     * and later moves go to zoom, which does nothing. Otherwise zoom starts only with spacing over
     * 20 and a matrix captured by onDraw.
     */
    private void startZoom(MotionEvent event) {
        if (this.isMultiTouchEnabled == false) {
            isMultiTouchMode = true;
            CustomToastHelper.showWarn(context, R.string.alert_collage_zoom_not_supported);
        } else {
            oldDist = TouchHelper.spacingSafely(event);

            if (oldDist > MULTI_TOUCH_AVALIABLE_DISTANCE && savedMatrix != null) {
                if (savedMatrix != null) {
                    savedMatrix.set(matrix);
                }
                midPoint = TouchHelper.midPointF(event);
                newMidPoint = TouchHelper.midPointF(event);
                isMultiTouchMode = true;
            }
        }
    }

    /**
     * Each move starts again from savedMatrix: it scales around the start midpoint, shifts by how
     * far the midpoint moved, then clamps. Example: oldDist 200 and newDist 300 give 1.5 times the
     * saved scale.
     */
    private void zoom(MotionEvent event) {
        if (isMultiTouchEnabled) {
            float newDist = TouchHelper.spacingSafely(event);
            if (newDist > MULTI_TOUCH_AVALIABLE_DISTANCE && savedMatrix != null && matrix != null) {
                matrix.set(savedMatrix);
                float scale = (newDist / oldDist);
                matrix.postScale(scale, scale, midPoint.xPos, midPoint.yPos);
                newMidPoint = TouchHelper.midPointF(event);
                matrix.postTranslate(newMidPoint.xPos - midPoint.xPos, newMidPoint.yPos - midPoint.yPos);

                float[] values = getZoomMatrixValues();
                matrix.setValues(values);
                prevMatrix.set(matrix);

                paintBrush.setMatrix(matrix);
                eraserBrush.setMatrix(matrix);
                if(brushTouchListener != null) {
                    Matrix tmpMatrix = new Matrix(matrix);
                    tmpMatrix.getValues(tmpMatrixValues);
                    // The listener gets the matrix with statusBarHeight removed from its y
                    // translation, while the internal matrix keeps it.
                    tmpMatrixValues[Matrix.MTRANS_Y] -= statusBarHeight;
                    tmpMatrix.setValues(tmpMatrixValues);
                    brushTouchListener.zoom(tmpMatrix, isMaxScale);
                }
                invalidate();
            }
        }
    }

    /**
     * Adds back resetMatrix's y translation, the reverse of the subtraction in zoom. A matrix from
     * the zoom callback can therefore be applied here. A non-null matrix means onDraw has already
     * set resetMatrix.
     */
    public void zoomImmediately(Matrix zoomMatrix) {
        if(matrix != null) {
            resetMatrix.getValues(matrixValues);
            matrix.set(zoomMatrix);
            matrix.postTranslate(0, matrixValues[Matrix.MTRANS_Y]);            // offset to resetMatrix

            paintBrush.setMatrix(matrix);
            eraserBrush.setMatrix(matrix);
            invalidate();
        }
    }

    /**
     * Scratch arrays. getZoomMatrixValues returns matrixValues itself, so its result is valid only
     * until the next call.
     */
    private float[] matrixValues = new float[9];
    private float[] prevMatrixValues = new float[9];
    private float[] tmpMatrixValues = new float[9];

    /**
     * Set by getZoomMatrixValues and passed to the listener's zoom callback.
     */
    private boolean isMaxScale = false;

    /**
     * Keeps the scaled content covering the view. Translations are capped at 0 and
     * statusBarHeight, scale is held between 1 and 4, then right and bottom gaps are closed. Only
     * MSCALE_X is tested, as zoom always scales both axes equally. Example: width 1000, scale 2,
     * transX -1200 gives xDiff 200, so transX becomes -1000.
     */
    private float[] getZoomMatrixValues() {
        matrix.getValues(matrixValues);
        prevMatrix.getValues(prevMatrixValues);
        if (matrixValues[Matrix.MTRANS_X] > 0) {
            matrixValues[Matrix.MTRANS_X] = 0;
        }
        if (matrixValues[Matrix.MTRANS_Y] > statusBarHeight) {
            matrixValues[Matrix.MTRANS_Y] = statusBarHeight;
        }

        if (matrixValues[Matrix.MSCALE_X] < MIN_ZOOM_SCALE) {
            matrixValues[Matrix.MSCALE_X] = MIN_ZOOM_SCALE;
            matrixValues[Matrix.MSCALE_Y] = MIN_ZOOM_SCALE;
        }

        isMaxScale = false;
        if (matrixValues[Matrix.MSCALE_X] > MAX_ZOOM_SCALE) {
            matrixValues[Matrix.MSCALE_X] = prevMatrixValues[Matrix.MSCALE_X];
            matrixValues[Matrix.MSCALE_Y] = prevMatrixValues[Matrix.MSCALE_Y];
            matrixValues[Matrix.MTRANS_X] = prevMatrixValues[Matrix.MTRANS_X];
            matrixValues[Matrix.MTRANS_Y] = prevMatrixValues[Matrix.MTRANS_Y];
            isMaxScale = true;
        }

        int width = this.getWidth();
        int height = this.getHeight();
        float yDiff = (height * (1 - matrixValues[Matrix.MSCALE_Y]) - matrixValues[Matrix.MTRANS_Y] + statusBarHeight);
        float xDiff = (width * (1 - matrixValues[Matrix.MSCALE_X]) - matrixValues[Matrix.MTRANS_X]);
        if (yDiff > 0) {
            matrixValues[Matrix.MTRANS_Y] += yDiff;
        }


        if (xDiff > 0) {
            matrixValues[Matrix.MTRANS_X] += xDiff;
        }
        return matrixValues;
    }

    public void setMultiTouchEnabled(boolean enabled) {
        isMultiTouchEnabled = enabled;
    }

    /**
     * Saves one command list: the top snapshot, or commandStack when there are no snapshots. Older
     * snapshots are not stored. If the top is the clearAll null marker, no list is written.
     */
    public void onSaveInstanceState(Bundle outState) {
        // get last touch
        boolean iscommandContainerEmpty = commandContainerStack.isEmpty();
        Stack<BrushCommand> lastCommandStack = null;
        if(iscommandContainerEmpty) {
            lastCommandStack = this.commandStack;
        } else {
            lastCommandStack = this.commandContainerStack.peek();
        }

        onSaveBrushCommandList(outState, lastCommandStack, PRAM_BRUSH_PROPERTIES_LIST);

        outState.putBoolean(PARAM_IS_COMMAND_CONTAINER_EMPTY, iscommandContainerEmpty);
        outState.putInt(PARAM_VIEW_WIDTH, originalViewWidth);
        outState.putInt(PARAM_VIEW_HEIGHT, originalViewHeight);

        outState.putSerializable(PARAM_CURRENT_ORIGIN_PAINT_EFFECT_INFO, this.paintBrush.getOriginBrushEffectInfo());
        outState.putSerializable(PARAM_CURRENT_PAINT_EFFECT_INFO, this.paintBrush.getBrushEffectInfo());

        outState.putBoolean(PARAM_VIEW_ENABLED, isEnabled());
        outState.putBoolean(PARAM_IS_MULTI_TOUCH_ENABLED, isMultiTouchEnabled);
    }

    /**
     * Eraser commands keep path and stroke width, and paint commands keep type, pathList, width,
     * effect, fill and rolling data. Other command types are skipped. The key parameter lets
     * callers store several lists.
     */
    public void onSaveBrushCommandList(Bundle outState, Stack<BrushCommand> lastCommandStack, String key) {
        ArrayList<BrushSaveInstance> pathPropList = new ArrayList<BrushSaveInstance>();
        if (lastCommandStack != null) {
            for (BrushCommand c : lastCommandStack) {
                if (c instanceof EraserAddCommand) {
                    EraserAddCommand ec = (EraserAddCommand) c;
                    pathPropList.add(new BrushSaveInstance(true, null, ec.path, ec.paint.getStrokeWidth(), null, false, null));
                } else if (c instanceof PaintAddCommand) {
                    PaintAddCommand pc = (PaintAddCommand) c;
                    pathPropList.add(new BrushSaveInstance(pc.type, pc.pathList, pc.strokeWidth, pc.brushEffectInfo, pc.enabledFillEffect, pc.rollingProperList));
                }
            }
            outState.putParcelableArrayList(key, pathPropList);
        }
    }

    /**
     * Restored commands are pushed on top of whatever the stacks already hold. Effects, original
     * size and the multi-touch flag follow. The replay runs at once on the calling thread.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState, boolean isEnabledStatusRestore) {
        boolean isCommandContainerEmpty = savedInstanceState.getBoolean(PARAM_IS_COMMAND_CONTAINER_EMPTY, false);
        onRestoreBrushCommandList(savedInstanceState, PRAM_BRUSH_PROPERTIES_LIST, commandStack, commandContainerStack, isCommandContainerEmpty);
        BrushEffectInfo originInfo = (BrushEffectInfo) savedInstanceState.getSerializable(PARAM_CURRENT_ORIGIN_PAINT_EFFECT_INFO);
        BrushEffectInfo info = (BrushEffectInfo) savedInstanceState.getSerializable(PARAM_CURRENT_PAINT_EFFECT_INFO);
        paintBrush.setOriginBrushEffect(context, originInfo);
        paintBrush.setBrushEffect(context, info);

        originalViewWidth = savedInstanceState.getInt(PARAM_VIEW_WIDTH);
        originalViewHeight = savedInstanceState.getInt(PARAM_VIEW_HEIGHT);

        isMultiTouchEnabled = savedInstanceState.getBoolean(PARAM_IS_MULTI_TOUCH_ENABLED, true);

        // Creates the bitmap at the saved size so restored coordinates fit. It does nothing if a
        // bitmap exists or the size is 0, and then reDraw returns false.
        initSafeBitmap(originalViewWidth, originalViewHeight);
        reDraw(myCanvas);

        if(isEnabledStatusRestore) {
            setEnabled(savedInstanceState.getBoolean(PARAM_VIEW_ENABLED, true));
        }
    }


    /**
     * Rebuilds each saved entry into a command and pushes it. Paint entries get three default
     * paints, effect and thickness from their type, and a path rebuilt from pathList. Unless
     * isCommandContainerEmpty is true, each push adds a snapshot. Example: three entries give
     * [c1], [c1,c2], [c1,c2,c3], so each stroke can be undone alone.
     */
    public void onRestoreBrushCommandList(Bundle savedInstanceState, String key,
                                          Stack<BrushCommand> targetCommandStack, Stack<Stack<BrushCommand>> targetCommandContainerStack,
                                          boolean isCommandContainerEmpty) {
        ArrayList<BrushSaveInstance> pathPropList = savedInstanceState.getParcelableArrayList(key);
        if (pathPropList != null && !pathPropList.isEmpty()) {
            BrushCommand command;
            Paint eraserPaint = new Paint();
            this.eraserBrush.setEraserDefaultProperties(eraserPaint);
            for (BrushSaveInstance bsi : pathPropList) {
                if (bsi.isEraserMode) {
                    eraserPaint.setStrokeWidth(bsi.strokeWidth);
                    command = new EraserAddCommand(eraserPaint, bsi.pathList);
                } else {
                    Paint paint = new Paint();
                    Paint decoPaint = new Paint();
                    Paint subPaint = new Paint();
                    paintBrush.setPaintDefaultProperties(paint);
                    paintBrush.setPaintDefaultProperties(decoPaint);
                    paintBrush.setPaintDefaultProperties(subPaint);
                    paint.setStrokeWidth(bsi.strokeWidth);

                    BrushEffectType type = bsi.type;
                    type.applyBrushEffect(paint, decoPaint, subPaint, context, bsi.brushEffectInfo, handyFilter, bsi.strokeWidth);
                    type.applyBrushThickness(paint, decoPaint, subPaint, bsi.strokeWidth);

                    Path path = paintBrush.applyCorrection(bsi.pathList);
                    PaintAddCommand.Builder builder = new PaintAddCommand.Builder(bsi.type, paint, path, bsi.strokeWidth).decoPaint(decoPaint);
                    // The sub paint is passed as null unless the effect gave it a mask filter.
                    if(subPaint.getMaskFilter() == null) {
                        subPaint = null;
                    }
                    command = builder.subPaint(subPaint).setFillEffect(bsi.enabledFillEffect)
                            .setRollingStampPath(bsi.rollingProperList).setRestoreInfo(bsi.pathList, bsi.brushEffectInfo).handyFilter(handyFilter)
                            .build();
                }
                targetCommandStack.push(command);
                if(isCommandContainerEmpty == false) {
                    if(targetCommandContainerStack != null) {
                        Stack<BrushCommand> brushCommandStack = new Stack<BrushCommand>();
                        brushCommandStack.addAll(targetCommandStack);
                        targetCommandContainerStack.push(brushCommandStack);
                    }
                }
            }
        }
    }


    /**
     * onTouch gets every event while the view is enabled, and zoom gets the adjusted matrix and
     * the max-scale flag. endStroke follows a recorded stroke, or an up that ends a zoom.
     */
    public interface OnBrushTouchListener {
        public void onTouch(MotionEvent event);
        public void zoom(Matrix matrix, boolean isMaxScale);
        public void endStroke();
    }

    /**
     * Gives the external history size counted toward the snapshot cap, and drops its oldest entry
     * when that cap is reached.
     */
    public interface OnCommandContainerListener {
        public int getCount();
        public void deleteFirstCommand();
    }

    public interface BrushCommandListener {
        public void pushCommand(BrushCommand command);
    }

    public static class NullOnBrushTouchListener implements OnBrushTouchListener {
        public static OnBrushTouchListener INSTANCE = new NullOnBrushTouchListener();

        @Override
        public void onTouch(MotionEvent event) {
        }

        @Override
        public void zoom(Matrix matrix, boolean isMaxScale) {
        }

        @Override
        public void endStroke() {
        }
    }
}
