package jp.quatenex.linecamera.android.common.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * A text box that holds at most its maximum number of lines: an edit that would wrap onto more
 * lines is undone. Text changes and the back key (while the keyboard is up) go to listeners.
 */
public class LineConfinableEditText extends EditText {

	public interface OnLineConfinableListener {
		void onTextChanged(String text);
	}

	public interface OnEditTextBackKeyListener {
		void onPressedBackKey();
	}

	private int maxLinesAlter = Integer.MAX_VALUE;
	private boolean justSizeChanged;
	private String lastAcceptedText = "";
	private boolean reverting;
	private OnLineConfinableListener lineListener;
	private OnEditTextBackKeyListener backKeyListener;

	public LineConfinableEditText(Context context) {
		super(context);
		init();
	}

	public LineConfinableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LineConfinableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (reverting) {
					return;
				}
				String text = s.toString();
				if (countLines(text) > maxLinesAlter) {
					reverting = true;
					setText(lastAcceptedText);
					setSelection(lastAcceptedText.length());
					reverting = false;
					return;
				}
				lastAcceptedText = text;
				if (lineListener != null) {
					lineListener.onTextChanged(text);
				}
			}
		});
	}

	/**
	 * Lines as laid out (wrapped), or by line breaks before the first layout.
	 */
	private int countLines(String text) {
		if (getLayout() != null && !justSizeChanged && getWidth() > 0 && text.equals(getText().toString())) {
			return getLineCount();
		}
		int lines = 1;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				lines++;
			}
		}
		return lines;
	}

	@Override
	public void setMaxLines(int maxLines) {
		super.setMaxLines(maxLines);
		this.maxLinesAlter = maxLines;
	}

	public int getMaxLinesAlter() {
		return maxLinesAlter;
	}

	/**
	 * Restored text keeps all its lines even when it has more than the maximum.
	 */
	public void initialMaxLines(int lines) {
		if (lines > maxLinesAlter) {
			setMaxLines(lines);
		}
	}

	/**
	 * Marks the next layout as caused by a text size change, which undoes nothing.
	 */
	public void setJustSizeChanged(boolean justSizeChanged) {
		this.justSizeChanged = justSizeChanged;
	}

	/**
	 * Lets the box wrap its content again after the text size changed.
	 */
	public void adjustOnTextSizeChanged() {
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp != null) {
			lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			setLayoutParams(lp);
		}
		justSizeChanged = false;
	}

	public void setOnLineConfinableListener(OnLineConfinableListener listener) {
		this.lineListener = listener;
	}

	public void setOnEditTextBackKeyListener(OnEditTextBackKeyListener listener) {
		this.backKeyListener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && backKeyListener != null) {
			backKeyListener.onPressedBackKey();
			return true;
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
