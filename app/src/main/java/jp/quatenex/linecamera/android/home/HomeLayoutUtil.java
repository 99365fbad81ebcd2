package jp.quatenex.linecamera.android.home;

import android.view.View;
import android.widget.ImageView;

/**
 * Places the home menu grid below the top area: the character image fills that area and the grid
 * (padded by that height) starts where it ends.
 */
public class HomeLayoutUtil {

    public static void initGridViewLayout(View gridView, ImageView character, int top) {
        gridView.setPadding(gridView.getPaddingLeft(), top, gridView.getPaddingRight(), gridView.getPaddingBottom());
        if (character != null && character.getLayoutParams() != null) {
            character.getLayoutParams().height = top;
            character.requestLayout();
        }
    }
}
