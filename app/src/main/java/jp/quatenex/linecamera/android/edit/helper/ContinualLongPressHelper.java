/*
 * Repeats an action while a view is held down. When LongPressChecker reports a long press, a
 * Handler message calls the listener at once. The message reposts itself every repeatDelay
 * milliseconds while the press lasts and the listener returns true. Any down, up or cancel ends
 * the series and sends the ended callback if a series was running. register must run first, and it
 * replaces the view's touch listener.
 */
package jp.quatenex.linecamera.android.edit.helper;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import jp.quatenex.linecamera.android.common.helper.LongPressChecker;

public class ContinualLongPressHelper {
    public interface OnContinualLongPressListener {
        public boolean onContinualLongPress(View v);
        public void onContinualLongPressEnded();
    }

    private final static int MSG_REPEAT = 1;

    private View view;
    /**
     * Set on long-press detection and cleared on the next down, up or cancel. Each repeat checks
     * it, so a message still queued after release stops the chain.
     */
    private boolean isLongPress = false;

    private int repeatDelay;
    private OnContinualLongPressListener onContinualLongPressListener;

    private LongPressChecker longPressChecker;

    /**
     * The first repeat is sent immediately, without waiting repeatDelay.
     */
    private LongPressChecker.LongPressListener longPressListener = new LongPressChecker.LongPressListener() {
        @Override
        public boolean onLongPress(View v, MotionEvent event) {
            isLongPress = true;
            sendLongPressMsg(true);
            return true;
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Masking strips the pointer-index bits from the action.
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL) {
                // The ended callback fires only if a long press had actually started.
                if (isLongPress) {
                    onContinualLongPressListener.onContinualLongPressEnded();
                }
                isLongPress = false;
            }
            // Every event reaches the checker after the state reset, so a new DOWN clears the old
            // series before timing starts.
            longPressChecker.onTouch(v, event);
            // Returning false leaves the event unconsumed, so the view's own touch handling still
            // runs.
            return false;
        }
    };

    /**
     * Created without a Looper, it binds to the constructing thread, which must therefore have
     * one, such as the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_REPEAT :
                repeatLongPressAction();
                break;
            default:
                break;
            }
        }
    };

    /**
     * A null view is ignored and the helper stays unregistered. repeatDelay is in milliseconds.
     */
    public void register(View view, OnContinualLongPressListener onLongPressListener, int repeatDelay) {
        if (view != null) {
            this.view = view;
            this.onContinualLongPressListener = onLongPressListener;
            this.repeatDelay = repeatDelay;

            longPressChecker = new LongPressChecker(view.getContext(), longPressListener);
            view.setOnTouchListener(touchListener);
        }
    }

    private void sendLongPressMsg(boolean isUpper) {
        // Dropping any queued repeat keeps a new long press from running two chains at once.
        handler.removeMessages(MSG_REPEAT);

        Message msg = handler.obtainMessage();
        msg.what = MSG_REPEAT;
        Bundle bundle = new Bundle();
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
    
    private void repeatLongPressAction() {
        // If the listener returns false, repeating stops, but isLongPress stays true, so the ended
        // callback still comes on release.
        if (isLongPress && onContinualLongPressListener.onContinualLongPress(view)) {
            Message msg = handler.obtainMessage();
            msg.what = MSG_REPEAT;
            Bundle bundle = new Bundle();
            msg.setData(bundle);
            handler.sendMessageDelayed(msg, repeatDelay);
        }
    }
}
