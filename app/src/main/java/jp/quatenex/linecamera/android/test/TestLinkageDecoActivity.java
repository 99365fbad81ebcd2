package jp.quatenex.linecamera.android.test;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

import jp.quatenex.linecamera.android.crop.CropImageActivity;

/**
 * Acts as another app that hands a photo to the editor: sends an edit intent with a test photo,
 * then closes.
 */
public class TestLinkageDecoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TestImageBuilder builder = new TestImageBuilder();
        builder.build();
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setClass(this, CropImageActivity.class);
        intent.setDataAndType(Uri.fromFile(new File(builder.getFilePath(0))), "image/*");
        startActivity(intent);
        finish();
    }
}
