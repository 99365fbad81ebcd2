/*
 * Shows a title-less dialog from a layout resource, paints its root background and single positive
 * button with skin style colors, and closes itself when that button is tapped.
 */
package jp.quatenex.linecamera.android.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import jp.quatenex.common.android.utils.helper.AlertDialogHelper;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;

public class MyFontAlertDialog extends Dialog {

    public MyFontAlertDialog(Context context) {
        super(context);

        // The no-title feature has to be requested before setContentView, because the window
        // rejects feature requests once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_font_alert_layout);

        init();
    }

    private void init() {
        View dialogParentView = findViewById(R.id.popup_root);
        ResType.BG.apply(dialogParentView, Option.DEFAULT, StyleGuide.BG01_01, StyleGuide.FG01_10_20);

        // The cast requires the layout's positive button to be a TextView or a subclass of it.
        TextView btn = (TextView) findViewById(R.id.custom_positive_btn);
        ResType.TEXT.apply(btn, Option.DEFAULT, StyleGuide.RED);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialogHelper.dismissDialogSafely(MyFontAlertDialog.this);
            }
        });
    }
}
