/*
 * Lets the user fit an image into a square frame and send the result to Instagram. onCreate builds
 * the views, then loads the image from the intent's data Uri on a file I/O thread, and ends the
 * activity if loading fails. findView hands the bitmap to the crop view and to the crop helper,
 * then sets up the control that switches between the EXTEND and REDUCE fit modes. The scaleMode
 * field follows each switch, whether the user tapped the control or the crop view reported a
 * change itself. Sending saves the crop in the background, then opens a chooser limited to the
 * Instagram package and closes this screen.
 */
package jp.quatenex.linecamera.android.share.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.ThreadingPolicy;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.util.ImageLoader;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.BaseActivity;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.strategy.DeviceStrategy;
import jp.quatenex.linecamera.android.common.util.ELog;
import jp.quatenex.linecamera.android.edit.model.Size;
import jp.quatenex.linecamera.android.share.consts.ShareConstFields;
import jp.quatenex.linecamera.android.share.crop.InstagramCropControler;
import jp.quatenex.linecamera.android.share.crop.InstagramCropView;
import jp.quatenex.linecamera.android.share.crop.ShareCropImageHelper;
import jp.quatenex.linecamera.android.share.util.ShareUtils;

public class InstagramCropActivity extends BaseActivity
{
    private static final String AILLIS_FILE_PROVIDER = "jp.quatenex.linecamera.android.fileprovider";
    /**
     * Area code attached to every analytics event this screen sends.
     */
    public static final String AREA_CODE = "shr_sti";
    public static final String INSTAGRAM_PACKAGE_NAME = "com.instagram.android";
    /**
     * Sent as EXTRA_TEXT along with the shared image.
     */
    public static final String HASH_TAG = "#linecamera ";
    private InstagramCropView instagramCropView;
    private Button sendButton;
    private InstagramCropControler instagramCropControler;
    private ShareCropImageHelper shareCropImageHelper;
    /**
     * Filled by setDisplayInfo during init; findView uses its width as the height of the square
     * grid.
     */
    private Size displaySize = new Size();
    private ImageView extendButton;

    public static enum ScaleMode
    {
        EXTEND, REDUCE
    }
    /**
     * Starts as EXTEND, which matches the scaleFitExtend call that findView posts once the image
     * is shown.
     */
    private ScaleMode scaleMode = ScaleMode.EXTEND;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.share_instagram_crop_layout);

        init();

        final Uri uri = this.getIntent().getData();

        SimpleProgressAsyncTask asyncTask = new SimpleProgressAsyncTask(this,
                new HandyAsyncCommandEx() {
                    private Bitmap bitmap;

                    @Override
                    public boolean executeExceptionSafely() throws Exception
                    {
                        // Runs on the executor thread; leaving bitmap as null here is treated as a
                        // failure in onResult.
                        bitmap = ImageLoader.loadBitmap(getContentResolver(), uri, 640,
                                DeviceStrategy.strategy.getMaxEditSize());
                        return true;
                    }

                    @Override
                    public void onResult(boolean result, Exception ex)
                    {
                        // If loading fails or returns no bitmap, the activity finishes, so the
                        // crop view is never shown.
                        if (result && bitmap != null) {
                            findView(bitmap);
                        } else {
                            finish();
                        }
                    }
                });
        asyncTask.executeOnExecutor(ThreadingPolicy.FILE_IO_EXECUTOR);
    }

    /**
     * Must run after setContentView, because it looks up views. The display size is read first, so
     * it is ready before findView needs it.
     */
    private final void init()
    {
        setDisplayInfo(this);
        shareCropImageHelper = new ShareCropImageHelper(this);
        instagramCropView = (InstagramCropView) findViewById(R.id.instagram_crop_view);
        instagramCropView.setSelectedBackgroundColor(InstagramCropControler.getStaticColorValue());

        View imageExtender = findViewById(R.id.image_extender);
        ResType.BG.apply(imageExtender, Option.DEEPCOPY, StyleGuide.BG01_01_95, StyleGuide.LINE01_01);
        ResType.IMAGE.apply(imageExtender, Option.DEFAULT, StyleGuide.SIMPLE_FG);
        sendButton = (Button) findViewById(R.id.share_instagram_button_send);
        ResType.BG.apply(sendButton, Option.RIPPLE_DEEPCOPY, StyleGuide.NEXT_BTN);
        View cancelbutton = findViewById(R.id.share_instagram_button_cancel);
        ResType.BG.apply(cancelbutton, Option.RIPPLE_DEEPCOPY, StyleGuide.CANCEL_BTN);
        instagramCropControler = new InstagramCropControler(this, instagramCropView);
    }

    private final void findView(Bitmap bitmap)
    {
        ImageView imageView = (ImageView) findViewById(R.id.grid_layer);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        // Setting the height equal to the display width makes the grid square. Example: on a
        // 1080x1920 display, the grid becomes 1080 by 1080.
        layoutParams.height = displaySize.width; // crop with square.
        imageView.setLayoutParams(layoutParams);
        imageView.setVisibility(View.VISIBLE);

        instagramCropView.setOnCropViewListener(cropViewListener);
        instagramCropView.setVisibility(View.VISIBLE);

        try {
            shareCropImageHelper.setImage(bitmap);
            instagramCropView.setBitmap(bitmap);
            instagramCropView.setSelectedBackgroundColor(InstagramCropControler.getStaticColorValue());
            instagramCropView.setVisibility(View.VISIBLE);
            instagramCropView.invalidate();
            // Posted to the view's queue, so the fit runs after the pending layout rather than
            // inside this call.
            instagramCropView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    instagramCropView.scaleFitExtend();
                }
            });

            handleScaleButtonVisible();

        } catch (Exception e) {
            e.printStackTrace();
        }

        LinearLayout wrapImageExtender = (LinearLayout) findViewById(R.id.wrap_image_extender);
        extendButton = (ImageView) findViewById(R.id.image_extender);
        ResType.BG.apply(extendButton, Option.DEEPCOPY, StyleGuide.BG01_01_95, StyleGuide.LINE01_01);
        ResType.IMAGE.apply(extendButton, Option.DEFAULT, StyleGuide.SIMPLE_FG);
        wrapImageExtender.setClickable(true);
        wrapImageExtender.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onClickImageScaleControl();
            }
        });
        // Sending is enabled here, after the image has been handed to the crop view and the
        // helper.
        sendButton.setEnabled(true);
    }

    /**
     * Hides the scale control when the image's short side is at least 99% of its long side.
     * Example: 1000x995 gives 0.995 and hides it, while 640x480 gives 0.75 and keeps it.
     */
    private final void handleScaleButtonVisible()
    {
        Size size = shareCropImageHelper.getImageSize();
        float ratio = (float) Math.min(size.width, size.height)
                / (float) Math.max(size.width, size.height);
        // Nearly square images need no scale control
        if (ratio >= 0.99f && ratio <= 1.01f) {
            ImageView imageExtender = (ImageView) findViewById(R.id.image_extender);
            imageExtender.setVisibility(View.GONE);
        }
    }

    /**
     * API 13 and later use Display.getSize. Older versions use the deprecated getWidth and
     * getHeight. If either throws, displaySize keeps its earlier values.
     */
    private final void setDisplayInfo(Activity activity)
    {
        try {
            Display display = activity.getWindowManager().getDefaultDisplay();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point displaySize = new Point();
                display.getSize(displaySize);
                this.displaySize.width = displaySize.x;
                this.displaySize.height = displaySize.y;
            } else {
                this.displaySize.width = display.getWidth();
                this.displaySize.height = display.getHeight();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the selected state of the control and the scaleMode field matched to the fit that the
     * crop view reports. A selected control means REDUCE.
     */
    private InstagramCropView.OnCropViewListener cropViewListener = new InstagramCropView.OnCropViewListener()
    {
        @Override
        public void onScaleFitChanged(ScaleMode scaleMode)
        {
            ImageView imageScaleControl = (ImageView) findViewById(R.id.image_extender);

            if (ScaleMode.EXTEND.equals(scaleMode)) {
                imageScaleControl.setSelected(false);
                InstagramCropActivity.this.scaleMode = ScaleMode.EXTEND;
            } else {
                imageScaleControl.setSelected(true);
                InstagramCropActivity.this.scaleMode = ScaleMode.REDUCE;
            }
        }
    };

    /**
     * Toggles the fit. EXTEND switches to REDUCE and selects the control, and the reverse switch
     * clears it. Each change is logged as squarefiton or squarefitoff.
     */
    public void onClickImageScaleControl()
    {
        if (scaleMode == ScaleMode.EXTEND) {
            instagramCropView.scaleFitReduce();
            extendButton.setSelected(true);
            scaleMode = ScaleMode.REDUCE;
            NStatHelper.sendEvent(AREA_CODE, "squarefiton");

        } else {
            instagramCropView.scaleFitExtend();
            extendButton.setSelected(false);
            scaleMode = ScaleMode.EXTEND;
            NStatHelper.sendEvent(AREA_CODE, "squarefitoff");
        }
    }

    /**
     * Saves in the background using the crop rect, the draw rect, the background colour and the
     * current scale mode. Instagram is launched only if the save succeeds; otherwise a warning
     * toast is shown.
     */
    public void onClickShareOk(View view)
    {
        if (this.instagramCropView == null) {
            return;
        }

        // The controller is released before saving starts, whatever the save's outcome.
        instagramCropControler.release();
        SimpleProgressAsyncTask simpleProgressAsyncTask = new SimpleProgressAsyncTask(this,
                new HandyAsyncCommandEx() {

                    @Override
                    public void onResult(boolean result, Exception ex)
                    {
                        if (result) {
                            shareToInstagram();
                        } else {
                            CustomToastHelper.showWarn(InstagramCropActivity.this,
                                    getString(R.string.exception_temporal_toast));
                        }
                    }

                    @Override
                    public boolean executeExceptionSafely() throws Exception
                    {
                        ShareCropImageHelper.CropOption option = new ShareCropImageHelper.CropOption(instagramCropView.getCropRect(),
                                instagramCropView.getDrawRect(),
                                instagramCropView.getBackgroundColor(), getScaleMode());
                        return shareCropImageHelper.save(InstagramCropActivity.this, option);
                    }
                });

        simpleProgressAsyncTask.executeOnMultiThreaded();
    }

    /**
     * Runs the cancel path (logging, releasing the controller, finishing) before the default back
     * handling.
     */
    @Override
    public void onBackPressed()
    {
        onClickShareCancel(null);
        super.onBackPressed();
    }

    public void onClickShareCancel(View view)
    {
        NStatHelper.sendEvent(AREA_CODE, "cancelbutton");
        instagramCropControler.release();
        finish();
    }

    private final void shareToInstagram()
    {
        NStatHelper.sendEvent(AREA_CODE, "sendbutton");

        // Starts as a file Uri. Above API 15, it is replaced by a FileProvider content Uri. The
        // finally block logs whichever Uri is set, even if that lookup throws.
        Uri uri = Uri.fromFile(shareCropImageHelper.getFile());
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                uri = ShareUtils.getFileProvierContentUri(this, shareCropImageHelper.getFile());
            }
        } finally {
            ELog.i("getEffectiveFileProviderContentUri " + uri);
        }

        String type = "image/*";
        String title = getString(R.string.linecam_share_text);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(type);
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.setPackage(INSTAGRAM_PACKAGE_NAME);
        // Lets the receiving app read the content Uri that the FileProvider returned.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.putExtra(Intent.EXTRA_TEXT, HASH_TAG);

        // The chooser is limited to the Instagram package by setPackage. The activity finishes
        // right after launching it, so it does not wait for the request's result.
        startActivityForResult(Intent.createChooser(share, title), ShareConstFields.SHARING_OTHER_REQUEST_CODE);

        finish();
    }

    /**
     * Read on the background thread when onClickShareOk builds the crop options.
     */
    public ScaleMode getScaleMode()
    {
        return scaleMode;
    }

}
