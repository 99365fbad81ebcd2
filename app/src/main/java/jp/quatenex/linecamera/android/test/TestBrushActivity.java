package jp.quatenex.linecamera.android.test;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import jp.quatenex.linecamera.android.common.widget.BrushView;

/**
 * A bare brush canvas for trying the brushes outside the editor.
 */
public class TestBrushActivity extends Activity {

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, TestBrushActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new BrushView(this));
    }
}
