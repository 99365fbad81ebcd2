/*
 * Configures an activity's shared title bar: it sets the title text and shows or hides the left
 * and right image buttons depending on whether a resource id is given for each.
 */
package jp.quatenex.linecamera.android.share.helper;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.gallery.widget.AutoFitTextView;

public class TitleHelper {

    /**
     * Any id of 0 or below counts as absent; WebviewHelper passes -1 for both buttons to hide
     * them.
     */
    public static void setTitleBar(
            Activity owner, 
            int titleResId,
            int leftButtonResId,
            int rightButtonResId) {
        
        // Only the title text view is null-checked, so the owner's layout must contain the title
        // bar and both buttons.
        LinearLayout titleBarView = (LinearLayout) owner.findViewById(R.id.linecam_title_bar);
        AutoFitTextView titleTextView = (AutoFitTextView) titleBarView.findViewById(R.id.linecam_title_text);

        if(titleResId > 0 && titleTextView != null) {
            titleTextView.setText(titleResId);
        }
        
        ImageButton leftButton = (ImageButton) titleBarView.findViewById(R.id.title_left_button);
        if(leftButtonResId > 0) {
            leftButton.setImageResource(leftButtonResId);
            leftButton.setVisibility(View.VISIBLE);
        } else {
            leftButton.setVisibility(View.GONE);
        }
        
        ImageButton rightButton = (ImageButton) titleBarView.findViewById(R.id.title_right_button);
        if(rightButtonResId > 0) {
            rightButton.setImageResource(rightButtonResId);            
            // Only the right button gets the skin's FG02_04 image style; the left button keeps its
            // resource as is.
            ResType.IMAGE.apply(rightButton, Option.DEFAULT, StyleGuide.FG02_04);
            rightButton.setVisibility(View.VISIBLE);
        } else {
            rightButton.setVisibility(View.GONE);
        }
    }
}
