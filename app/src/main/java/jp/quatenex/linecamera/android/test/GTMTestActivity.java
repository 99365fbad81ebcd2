/*
 * Test screen whose click handlers send queued hits, push an open-screen event, refresh the shared
 * container or push an event with a count. The only state kept between clicks is the last screen
 * name.
 */
package jp.quatenex.linecamera.android.test;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.gtm.ContainerHolderSingleton;
import jp.quatenex.linecamera.android.common.gtm.GTMHelper;

public class GTMTestActivity extends Activity {

    /**
     * Default screen name, replaced by each non-blank entry and reused when the field is blank.
     */
    private String screenName = "first_launch";
    private EditText screenNameEdit;
    private Button nbTestButton;
    private EditText nbCount;
    private String nbTestMessage = "test nb ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_gtm);

        screenNameEdit = (EditText)findViewById(R.id.gtm_text_edit);
        nbTestButton = (Button)findViewById(R.id.gtm_button_nb);
        nbCount = (EditText)findViewById(R.id.gtm_text_nb);
    }

    public void onClickDispatch(View v) {
        GTMHelper.dispatchHits(this);
    }

    public void onClickOpenScreen(View v) {
        // Whitespace-only input counts as blank, but a non-blank entry is stored untrimmed, as
        // typed.
        if(screenNameEdit.getText().toString().trim().length() != 0) {
            screenName = screenNameEdit.getText().toString();
        }
        GTMHelper.pushOpenScreenEvent(this, screenName);
    }

    public void onClickRefresh(View v) {
        ContainerHolderSingleton.refreshContainer();
    }

    public void onClickNB50(View v) {
        try {
            // Empty or non-numeric text throws here and falls to the catch, so nothing is pushed;
            // input 7 pushes the id "test nb 7" with count 7.
            int count = Integer.parseInt(nbCount.getText().toString());
            String id = nbTestMessage + count;
            Toast.makeText(this, "push: " + id, Toast.LENGTH_SHORT).show();
            GTMHelper.pushOpenScreenEvent(this, id, count);
        } catch(NumberFormatException e) {
            Toast.makeText(this, "Check nb value", Toast.LENGTH_SHORT).show();
        }
    }

}
