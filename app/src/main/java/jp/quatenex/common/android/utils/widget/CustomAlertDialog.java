/*
 * Builds and shows the app's themed alert dialog. Builder keeps the texts, styles, listeners and
 * flags. Its create method makes a new CustomAlertDialog: the constructor lays out a column with
 * the title, the message and an end-aligned row of two hidden buttons, and create then fills in
 * the texts, hides the parts that are absent and binds each button that has text. The static show
 * methods are shortcuts that run a Builder for one- or two-button messages built from string
 * resources.
 */
package jp.quatenex.common.android.utils.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.SkinHelper;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;

/**
 * The app's alert dialog: an optional title, a message and one or two buttons. A button calls
 * its listener with BUTTON_POSITIVE or BUTTON_NEGATIVE and then dismisses the dialog (unless the
 * builder turned autoDismissOnClicked off).
 */
public class CustomAlertDialog extends Dialog {

    /**
     * The constructor makes these views, and Builder.create fills them in by reading the private
     * fields directly, which the nested class is allowed to do.
     */
    private TextView titleView;
    private TextView contentView;
    private TextView positiveButton;
    private TextView negativeButton;
    /**
     * Builder.create copies this flag before it binds the buttons, and the click handler reads it
     * again on each click.
     */
    private boolean autoDismissOnClicked = true;

    /**
     * Package-private, so dialogs come from Builder.create, which fills in the views that this
     * constructor leaves empty or hidden.
     */
    CustomAlertDialog(Context context) {
        super(context);
        // Has to come before setContentView, because a window refuses feature requests once
        // content is added. It drops the platform title bar, and titleView shows the title
        // instead.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The base spacing unit is 20 dp in pixels, cut to an int. The root's bottom padding, the
        // title's bottom gap and the button padding use half of it, and the button row's top gap
        // uses all of it.
        int pad = (int) GraphicUtils.dpToPx(context, 20);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // the skin's background and label colours, as the skin styles a button (positiveStyle) take them
        root.setBackgroundColor(SkinHelper.getColorFromAttr(R.attr.color_bg01_02));
        root.setPadding(pad, pad, pad, pad / 2);
        titleView = new TextView(context);
        titleView.setTextSize(18);
        titleView.setTextColor(SkinHelper.getColorFromAttr(R.attr.color_fg01_10));
        titleView.setPadding(0, 0, 0, pad / 2);
        contentView = new TextView(context);
        contentView.setTextSize(15);
        contentView.setTextColor(SkinHelper.getColorFromAttr(R.attr.color_fg01_10));
        LinearLayout buttons = new LinearLayout(context);
        // Buttons sit at the end edge of the row. The negative button is added first, so the
        // positive one ends up last, right at the edge.
        buttons.setGravity(Gravity.END);
        buttons.setPadding(0, pad, 0, 0);
        negativeButton = newButton(context, pad);
        positiveButton = newButton(context, pad);
        buttons.addView(negativeButton);
        buttons.addView(positiveButton);
        root.addView(titleView);
        root.addView(contentView);
        root.addView(buttons);
        // The root fills the window's width and wraps its height.
        setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Replaces the window's own background, so the root's skin colour is the only background
        // that shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Both buttons start GONE, and bindButton shows only the ones that get text, so a one-button
     * dialog has no empty slot.
     */
    private static TextView newButton(Context context, int pad) {
        TextView button = new TextView(context);
        button.setTextSize(15);
        button.setTextColor(SkinHelper.getColorFromAttr(R.attr.color_fg05_01));
        button.setPadding(pad / 2, pad / 2, pad / 2, pad / 2);
        button.setVisibility(View.GONE);
        return button;
    }

    private void bindButton(TextView button, CharSequence text, StyleGuide style,
                            final DialogInterface.OnClickListener listener, final int which) {
        // With no text, the button stays GONE and gets no click handler, so it can never call its
        // listener.
        if (text == null) {
            return;
        }
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        // Without a style, the button keeps the colour newButton gave it. Builder.create always
        // passes null for the negative button, so only the positive button can be restyled.
        if (style != null) {
            ResType.TEXT.apply(button, Option.DEFAULT, style);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener still lets the click dismiss the dialog.
                if (listener != null) {
                    listener.onClick(CustomAlertDialog.this, which);
                }
                // The listener runs before dismiss, so it sees the dialog still showing, and any
                // dismiss listener fires after it.
                if (autoDismissOnClicked) {
                    dismiss();
                }
            }
        });
    }

    /**
     * A message with one button and no dismiss listener.
     */
    public static CustomAlertDialog show(Context context, int contentTextId, int positiveTextId,
                                         DialogInterface.OnClickListener listener) {
        return show(context, contentTextId, positiveTextId, listener, null);
    }

    /**
     * A message with one button.
     */
    public static CustomAlertDialog show(Context context, int contentTextId, int positiveTextId,
                                         DialogInterface.OnClickListener listener, DialogInterface.OnDismissListener dismissListener) {
        // Shows no title and no negative button, and leaves cancelable and auto-dismiss at their
        // default of true.
        return new Builder(context).contentText(contentTextId).positiveText(positiveTextId)
                .positiveListener(listener).onDismissListener(dismissListener).show();
    }

    /**
     * A message with two buttons; the listener gets both, told apart by which.
     */
    public static CustomAlertDialog show(Context context, int contentTextId, int positiveTextId, int negativeTextId,
                                         DialogInterface.OnClickListener listener, DialogInterface.OnDismissListener dismissListener) {
        // The single listener is bound to both buttons, and bindButton passes BUTTON_POSITIVE or
        // BUTTON_NEGATIVE as which.
        return new Builder(context).contentText(contentTextId).positiveText(positiveTextId).negativeText(negativeTextId)
                .positiveListener(listener).negativeListener(listener).onDismissListener(dismissListener).show();
    }

    /**
     * Holds the settings until create. Each create builds a new dialog from the current settings,
     * so one Builder can make several dialogs that look alike.
     */
    public static class Builder {

        public static final StyleGuide NORMAL = StyleGuide.FG02_01;

        /**
         * Resolves resource ids and becomes the dialog's context.
         */
        private final Context context;
        private CharSequence titleText;
        private CharSequence contentText;
        private CharSequence positiveText;
        private CharSequence negativeText;
        /**
         * Applied only when a title text is set as well.
         */
        private StyleGuide titleStyle;
        private StyleGuide positiveStyle;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener onCancelListener;
        private DialogInterface.OnDismissListener onDismissListener;
        /**
         * With the default of true, the back key cancels the dialog, which calls onCancelListener
         * and then onDismissListener.
         */
        private boolean cancelable = true;
        private boolean autoDismissOnClicked = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder titleText(int resId) {
            // Resolves the resource right away with Context.getText, which keeps any styling. An
            // unknown id throws Resources.NotFoundException.
            return titleText(context.getText(resId));
        }

        public Builder titleText(CharSequence text) {
            titleText = text;
            return this;
        }

        public Builder contentText(int resId) {
            return contentText(context.getText(resId));
        }

        public Builder contentText(CharSequence text) {
            contentText = text;
            return this;
        }

        public Builder positiveText(int resId) {
            return positiveText(context.getText(resId));
        }

        public Builder positiveText(CharSequence text) {
            positiveText = text;
            return this;
        }

        public Builder negativeText(int resId) {
            return negativeText(context.getText(resId));
        }

        public Builder negativeText(CharSequence text) {
            negativeText = text;
            return this;
        }

        public Builder titleStyle(StyleGuide style) {
            titleStyle = style;
            return this;
        }

        public Builder positiveStyle(StyleGuide style) {
            positiveStyle = style;
            return this;
        }

        public Builder positiveListener(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        public Builder negativeListener(DialogInterface.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        public Builder onCancelListener(DialogInterface.OnCancelListener listener) {
            onCancelListener = listener;
            return this;
        }

        public Builder onDismissListener(DialogInterface.OnDismissListener listener) {
            onDismissListener = listener;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * With false, a button only calls its listener and the dialog stays open.
         */
        public Builder autoDismissOnClicked(boolean autoDismissOnClicked) {
            this.autoDismissOnClicked = autoDismissOnClicked;
            return this;
        }

        public CustomAlertDialog create() {
            CustomAlertDialog dialog = new CustomAlertDialog(context);
            dialog.autoDismissOnClicked = autoDismissOnClicked;
            // A missing title is GONE, so its bottom padding leaves no gap above the message.
            dialog.titleView.setVisibility(titleText == null ? View.GONE : View.VISIBLE);
            dialog.titleView.setText(titleText);
            if (titleText != null && titleStyle != null) {
                ResType.TEXT.apply(dialog.titleView, Option.DEFAULT, titleStyle);
            }
            // A missing message is hidden in the same way.
            dialog.contentView.setVisibility(contentText == null ? View.GONE : View.VISIBLE);
            dialog.contentView.setText(contentText);
            // A button whose text was never set stays hidden, whatever listener it was given.
            dialog.bindButton(dialog.positiveButton, positiveText, positiveStyle, positiveListener, DialogInterface.BUTTON_POSITIVE);
            dialog.bindButton(dialog.negativeButton, negativeText, null, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(onCancelListener);
            dialog.setOnDismissListener(onDismissListener);
            return dialog;
        }

        public CustomAlertDialog show() {
            // The returned dialog is already showing, so the caller can keep it to dismiss it
            // later.
            CustomAlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
