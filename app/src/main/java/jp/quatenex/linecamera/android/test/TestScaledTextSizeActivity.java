package jp.quatenex.linecamera.android.test;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows one line per text size, so the device's font scaling can be checked by eye.
 */
public class TestScaledTextSizeActivity extends Activity {
    static final int[] SIZES_SP = {8, 10, 12, 14, 16, 18, 20, 24, 28, 32};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        float scale = getResources().getConfiguration().fontScale;
        for (int size : SIZES_SP) {
            TextView text = new TextView(this);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            text.setText(size + "sp (font scale " + scale + ")");
            list.addView(text);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }
}
