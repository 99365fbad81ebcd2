/*
 * Shows how to launch LineGalleryActivity for a result and read what it returns. Each button
 * handler starts the gallery with a MIME type filter and a request code. onActivityResult then
 * uses that code to decide where the result sits: a single Uri in the intent data, or a list of
 * Uris under EXTRA_STREAM. It shows either the Uri text or the list size in a toast.
 */
package jp.quatenex.linecamera.android.gallery.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.LineGalleryActivity;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.gallery.media.MediaSet;

/**
 * 갤러리 api를 사용하는 방법에 대한 예제
 */
public class TestGalleryActivity extends Activity {

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult; each
     * must stay distinct so the result branches can be told apart.
     */
    private static final int REQUEST_SINGLE_IMAGE = 1001;
    private static final int REQUEST_SINGLE_VIDEO = 1002;
    private static final int REQUEST_MULTI_IMAGE = 1003;
    private static final int REQUEST_MULTI_VIDEO = 1004;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gallery_screen_test);
    }

    public void onClickSingleImage(View view) {
    }


    /**
     * 비디오 한 개를 갤러리에서 선택하면, 해당 video의 Uri를 얻게 된다.
     * @param view
     */
    public void onClickSingleVideo(View view) {

        Intent intent = new Intent(this, LineGalleryActivity.class);
        intent.setType("video/*");
        startActivityForResult(intent, REQUEST_SINGLE_VIDEO);


    }

    /**
     * 이미지를 여러 장 선택하면, 해당 이미지들의 List<Uri> 를 얻게 된다.
     * @param view
     */
    public void onClickMultiImage(View view) {

        // The gallery gets an image MIME filter; onActivityResult reads the chosen Uris from
        // EXTRA_STREAM for this request code.
        Intent intent = new Intent(this, LineGalleryActivity.class);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_MULTI_IMAGE);


    }


    /**
     * 비디오를 여러 개 선택하면, 해당 비디오들의 List<Uri> 를 얻게 된다.
     * @param view
     */
    public void onClickMultiVideo(View view) {

        Intent intent = new Intent(this, LineGalleryActivity.class);
        intent.setType("video/*");
        startActivityForResult(intent, REQUEST_MULTI_VIDEO);


    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // 새 MediaSet을 selectedItems로 BeanContainer에 등록 한다.
        BeanContainerImpl.instance().registerBean("selectedItems", new MediaSet());

        // Only RESULT_OK is handled; a cancelled pick shows no toast.
        if (resultCode == Activity.RESULT_OK) {

            if(requestCode == REQUEST_SINGLE_IMAGE) {



                Uri uri = intent.getData();
                CustomToastHelper.showInfo(this, uri.toString());

            } else if(requestCode == REQUEST_SINGLE_VIDEO) {

                Uri uri = intent.getData();
                CustomToastHelper.showInfo(this, uri.toString());

            } else if(requestCode == REQUEST_MULTI_IMAGE) {



                // A multi-selection result is a Parcelable ArrayList under EXTRA_STREAM; the toast
                // shows only how many were chosen, e.g. "3" for three images.
                ArrayList<Uri> arrayUri = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                CustomToastHelper.showInfo(this, Integer.toString(arrayUri.size()));


            } else if(requestCode == REQUEST_MULTI_VIDEO) {



                ArrayList<Uri> arrayUri = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                CustomToastHelper.showInfo(this, Integer.toString(arrayUri.size()));


            }


        } 
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }
}
