/*
 * Lets a listener catch the delete key before EditText handles it, both on the hardware key path
 * and on the input-method path. A listener returning true stops the deletion, and returning false
 * lets it go ahead as usual.
 */
package jp.quatenex.common.android.utils.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

/**
 * An EditText that reports the delete key to a listener that may consume it, also when the soft
 * keyboard sends it as a one-character deletion.
 */
public class DelKeyAwareEditText extends EditText {

    public interface OnDelKeyEventListener {
        /**
         * @return true to consume the key
         */
        boolean onDelKeyEvent();
    }

    /**
     * Null means deletion always goes ahead.
     */
    private OnDelKeyEventListener onDelKeyEventListener;

    public DelKeyAwareEditText(Context context) {
        super(context);
    }

    public DelKeyAwareEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DelKeyAwareEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnDelKeyEventListener(OnDelKeyEventListener listener) {
        this.onDelKeyEventListener = listener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the key-down of DEL is checked. A consumed key never reaches EditText, so no text
        // is removed.
        if (keyCode == KeyEvent.KEYCODE_DEL && onDelKeyEventListener != null && onDelKeyEventListener.onDelKeyEvent()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection base = super.onCreateInputConnection(outAttrs);
        // Fields that offer no input connection get no wrapper.
        if (base == null) {
            return null;
        }
        // The wrapper passes everything else through to the base connection unchanged.
        return new InputConnectionWrapper(base, true) {
            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // Only a one-character backspace with nothing deleted after the cursor is offered
                // to the listener. Longer or forward deletions go straight through. Returning true
                // tells the input method the deletion succeeded, although nothing was removed.
                if (beforeLength == 1 && afterLength == 0 && onDelKeyEventListener != null
                        && onDelKeyEventListener.onDelKeyEvent()) {
                    return true;
                }
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
        };
    }
}
