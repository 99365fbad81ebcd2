/*
 * Shows the saved photo on a share screen, with a horizontal list of share targets and an ad view
 * below it, and animates the image from a preview rectangle passed in the arguments. onCreateView
 * reads the arguments, builds the views and loads the images, then either plays the enter
 * animation or, when the fragment is being recreated, jumps straight to the final layout. A back
 * press runs the same animators in reverse and pops the back stack when they finish. While its
 * view exists the fragment observes ShareAppLoader and the event bus, refreshing the app list
 * adapter or adding a newly loaded ad view, and it drops both subscriptions in onDestroyView.
 */
package jp.quatenex.linecamera.android.share.Fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.squareup.otto.Subscribe;

import java.util.Observable;
import java.util.Observer;

import jp.quatenex.common.android.utils.attribute.BackPressable;
import jp.quatenex.common.android.utils.helper.EndAnimatorListener;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.util.DeviceUtils;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.EditActivity;
import jp.quatenex.linecamera.android.activity.LineGalleryActivity;
import jp.quatenex.linecamera.android.activity.fragment.EditFragment;
import jp.quatenex.linecamera.android.activity.fragment.LoggingV4Fragment;
import jp.quatenex.linecamera.android.common.helper.AdmobPreloader;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.util.BusHolder;
import jp.quatenex.linecamera.android.gallery.fragment.PhotoPagerFragment;
import jp.quatenex.linecamera.android.share.activity.ShareAdapter;
import jp.quatenex.linecamera.android.share.helper.ShareAppLoader;

public class ShareFragment extends LoggingV4Fragment implements View.OnTouchListener, Observer, BackPressable {

    /**
     * These sizes are computed once, when the class loads, from dimension resources and the
     * display height, so they do not follow later changes to the display.
     */
    private static final int TITLE_HEIGHT = GraphicUtils.getDimensionPixelSize(R.dimen.share_title_height);
    private static final int BOTTOM_HEIGHT = GraphicUtils.getDimensionPixelSize(R.dimen.share_app_list_height) +
            GraphicUtils.getDimensionPixelSize(R.dimen.admob_height);
    /**
     * The vertical space left for the image between the title bar and the bottom area; for
     * example, a 1920 px display with a 144 px title and a 450 px bottom gives 1920 - 594 = 1326
     * px.
     */
    private static final int SHARE_PREVIEW_HEIGHT = DeviceUtils.getDisplayHeight() - (TITLE_HEIGHT + BOTTOM_HEIGHT);

    /**
     * Duration in milliseconds shared by the title, bottom and preview animators, both entering
     * and exiting.
     */
    public static final int ANIMATION_DURATION = 400;

    /**
     * The host activity must implement this; it hands over the bitmap that was just saved so the
     * first display does not have to load it from savedPhotoPath.
     */
    public interface ShareImage {
        Bitmap getSavedPhotoImage();
    }

    private View rootView;
    private ImageView originalImageView;
    private ImageView savedImageView;
    private RecyclerView recyclerView;
    private ShareAdapter shareAppListAdapter;
    private Button originalButton;
    /**
     * Read from the arguments; when true, the before/after comparison is wired up (long press on
     * the image and the original button).
     */
    private boolean isDecorated;
    private Uri savedPhotoPath;
    private Uri inputPhotoPath;
    private ViewGroup admobLayout;
    /**
     * Start rectangle of the image (top margin and height, in pixels) from the arguments; the
     * enter animation grows it to the full preview area and the exit animation shrinks it back.
     */
    private int previewTop;
    private int previewHeight;
    /**
     * Set in onAttach; gallery hosts get no done button.
     */
    private boolean fromGallery;
    private View imageParent;
    /**
     * Shared by initView, skipShareAnimation and the preview animator's listener, which all change
     * this same LayoutParams object in place.
     */
    private RelativeLayout.LayoutParams imageLayoutParam;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to an activity that does not implement ShareImage fails here, because initData
        // later casts the activity to ShareImage.
        if (!(activity instanceof ShareImage)) {
            throw new RuntimeException("");
        }
        fromGallery = activity instanceof LineGalleryActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.share_fragment, container, false);
        // Both registrations are paired with the deregistrations in onDestroyView, so update and
        // onStatus only run while the view exists.
        ShareAppLoader.instance().addObserver(this);
        BusHolder.gBus.register(this);
        // Order matters: initView reads isDecorated from initArgs, setDynamicShareView needs
        // savedPhotoPath, and initData needs the views that initView looks up.
        initArgs(getArguments());
        initView();
        initData(savedInstanceState);
        // On a fresh creation the image animates in. After recreation the layout is set straight
        // to its end state.
        if (savedInstanceState == null) {
            startShareAnimation(true);
        }
        else {
            skipShareAnimation();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ShareAppLoader.instance().deleteObserver(this);
        BusHolder.gBus.unregister(this);
        AdmobPreloader.SHARE.consume();
    }

    private void skipShareAnimation() {
        // Same end state as the preview animator at value 1. No requestLayout is needed because
        // this runs inside onCreateView, before the view is first laid out.
        imageLayoutParam.height = DeviceUtils.getDisplayHeight() - (TITLE_HEIGHT + BOTTOM_HEIGHT);
        imageLayoutParam.topMargin = TITLE_HEIGHT;
    }

    /**
     * Guards against overlapping animations. It is set while an enter or exit run is in progress
     * and cleared by the end listener, so a back press during a run is ignored.
     */
    private boolean animationStart;

    private void startShareAnimation(boolean enter) {
        if (animationStart) {
            return;
        }
        animationStart = true;

        View title = findViewById(R.id.share_title_bar);
        // Enter slides the title from one title height above into place; reverse slides it back
        // out.
        ObjectAnimator titleAnimator = ObjectAnimator.ofFloat(title, "translationY", -TITLE_HEIGHT, 0);
        titleAnimator.setDuration(ANIMATION_DURATION);

        View bottom = findViewById(R.id.share_bottom_layout);
        // The bottom area enters from BOTTOM_HEIGHT below its place, mirroring the title.
        ObjectAnimator bottomAnimator = ObjectAnimator.ofFloat(bottom, "translationY", BOTTOM_HEIGHT, 0);
        bottomAnimator.setDuration(ANIMATION_DURATION);

        imageLayoutParam = (RelativeLayout.LayoutParams) imageParent.getLayoutParams();
        // The animated fraction 0..1 interpolates the image box from the argument rectangle to the
        // full preview area. With previewHeight 800, SHARE_PREVIEW_HEIGHT 1326 and previewTop 300,
        // TITLE_HEIGHT 144, value 0.5 gives a height of 800 + 526 * 0.5 = 1063 and a top margin of
        // 300 - 156 * 0.5 = 222.
        ValueAnimator previewAnimator = ValueAnimator.ofFloat(0, 1);
        previewAnimator.setDuration(ANIMATION_DURATION);
        previewAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float) valueAnimator.getAnimatedValue();

                imageLayoutParam.height = (int) (previewHeight + (SHARE_PREVIEW_HEIGHT - previewHeight) * value);
                imageLayoutParam.topMargin = (int) (previewTop + (TITLE_HEIGHT - previewTop) * value);
                // Changing LayoutParams fields does not relayout on its own, so each frame
                // requests it.
                imageParent.requestLayout();
            }
        });

        if (enter) {
            titleAnimator.start();
            bottomAnimator.start();
            previewAnimator.start();

            // The end listener is added after start(); it still fires, because the animation ends
            // in a later frame.
            previewAnimator.addListener(new EndAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animationStart = false;
                }
            });
        }
        else {
            // The compare button is hidden first so it does not sit over the shrinking image.
            originalButton.setVisibility(View.GONE);
            // reverse() on animators that have not run plays from end to start: the bars slide out
            // and the image shrinks back to the argument rectangle.
            titleAnimator.reverse();
            bottomAnimator.reverse();
            previewAnimator.reverse();

            previewAnimator.addListener(new EndAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The flag is cleared, but no further run starts, because the fragment is
                    // popped below.
                    animationStart = false;
                    // after edit exit, show gnb
                    if (getActivity() instanceof EditActivity) {
                        EditFragment editFragment = ((EditActivity) getActivity()).getEditFragment();
                        if (editFragment != null) {
                            editFragment.restoreGNB();
                        }
                    }
                    // Buttons on the pager fragment tagged "PHOTO_END" are re-enabled, if that
                    // fragment exists, before this fragment leaves.
                    Fragment pager = getActivity().getSupportFragmentManager().findFragmentByTag("PHOTO_END");
                    if (pager instanceof PhotoPagerFragment) {
                        ((PhotoPagerFragment) pager).enableButtons();
                    }
                    // The immediate pop removes this fragment as soon as the exit animation ends.
                    getFragmentManager().popBackStackImmediate();
                }
            });
        }
    }

    private void initView() {
        imageParent = findViewById(R.id.share_image_parent);
        imageLayoutParam = (RelativeLayout.LayoutParams) imageParent.getLayoutParams();

        originalImageView = (ImageView) findViewById(R.id.share_image_before);
        savedImageView = (ImageView) findViewById(R.id.share_image_after);
        // For decorated photos a long press shows the original, and lifting or cancelling the
        // touch shows the saved image again. Both listeners return false so the view's normal
        // touch and long-click handling still runs.
        if (isDecorated) {
            savedImageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    hide();
                    return false;
                }
            });
            savedImageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch(event.getActionMasked()){
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            show();
                            break;
                    }
                    return false;
                }
            });
        }
        originalButton = (Button) findViewById(R.id.original_button);
        // Press-and-hold on this button swaps to the original through this fragment's onTouch.
        originalButton.setOnTouchListener(this);

        Button doneButton = (Button) findViewById(R.id.title_right_button);
        // From the gallery there is nothing to finish, so the done button is hidden. Otherwise it
        // logs an event and closes the host with RESULT_OK.
        if (fromGallery) {
            doneButton.setVisibility(View.GONE);
        }
        else {
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NStatHelper.sendEvent("shr_mnu", "donebutton");
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            });
        }

        ResType.BG.apply(originalButton, Option.DEEPCOPY, StyleGuide.BG01_01_95_AND_P1_01_90, StyleGuide.LINE01_01);
        ResType.TEXT.apply(originalButton, StyleGuide.SELECTABLE_TEXT);
        ResType.TEXT.apply(StyleGuide.P1_01, findViewById(R.id.title_right_button));

        recyclerView = (RecyclerView) findViewById(R.id.share_app_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The ad view available now is added at once; onStatus may add another when the SHARE
        // preloader reports later.
        View adView = AdmobPreloader.SHARE.getAdView(getActivity());
        admobLayout = (ViewGroup) findViewById(R.id.share_admob_layout);
        admobLayout.addView(adView);

        setDynamicShareView();
    }

    private void initData(Bundle savedInstanceState) {
        // The original image is loaded only when an input path was passed. thumbnail(0.1f) first
        // shows a copy at 10% size while the full image loads.
        if (inputPhotoPath != null) {
            Glide.with(this).load(inputPhotoPath).asBitmap().thumbnail(0.1f).into(originalImageView);
        }
        Bitmap savedImage = null;
        // The handed-over bitmap is used only on a fresh creation. After recreation the saved
        // image is reloaded from savedPhotoPath instead.
        if (savedInstanceState == null) {
            savedImage = ((ShareImage) getActivity()).getSavedPhotoImage();
        }
        if (savedImage != null) {
            savedImageView.setImageBitmap(savedImage);
        }
        else {
            Glide.with(this).load(savedPhotoPath).asBitmap().thumbnail(0.1f).animate(android.R.anim.fade_in).into(savedImageView);
        }

        // Only decorated photos show the compare button.
        if (isDecorated) {
            originalButton.setVisibility(View.VISIBLE);
        }
    }

    private void initArgs(Bundle args) {
        // Arguments are required, since a null bundle fails here. Missing keys read as false, null
        // or 0; a zero preview rectangle would make the enter animation grow from nothing at the
        // top edge.
        isDecorated = args.getBoolean("share.const.isDecorated");
        savedPhotoPath = args.getParcelable("share.const.savedPhotoPath");
        inputPhotoPath = args.getParcelable("share.const.inputPhotoPath");
        previewTop = args.getInt("share.const.previewTop");
        previewHeight = args.getInt("share.const.previewHeight");
    }

    private void setDynamicShareView() {
        // The adapter is kept across view recreations of the same fragment instance and only
        // reattached; the first call creates it for savedPhotoPath.
        if (shareAppListAdapter != null) {
            recyclerView.setAdapter(shareAppListAdapter);
            return;
        }

        shareAppListAdapter = ShareAdapter.newImageInstance(getActivity(), savedPhotoPath);
        recyclerView.setAdapter(shareAppListAdapter);
    }

    @Override
    public boolean onBackPressed() {
        // Always consumes the back press. Removal happens when the exit animation ends, and the
        // call does nothing while another run is active.
        startShareAnimation(false);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Safe to call here because onCreateView, which runs before onResume, always sets the
        // adapter.
        shareAppListAdapter.init();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Down shows the original and up or cancel restores the saved image. Returning false keeps
        // the button's own pressed-state handling.
        switch(event.getActionMasked()){
            case MotionEvent.ACTION_DOWN:
                hide();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                show();
                break;
        }

        return false;
    }

    private void hide() {
        originalImageView.setVisibility(View.VISIBLE);
        savedImageView.setVisibility(View.INVISIBLE);
    }

    private void show() {
        originalImageView.setVisibility(View.INVISIBLE);
        savedImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Called when ShareAppLoader notifies its observers; the adapter is re-initialised to pick up
     * the change.
     */
    @Override
    public void update(Observable observable, Object data) {
        shareAppListAdapter.init();
    }

    /**
     * Event bus subscriber. Events for other preloader types are ignored, and a SHARE event adds
     * its ad view next to any already there.
     */
    @Subscribe
    public void onStatus(AdmobPreloader type) {
        if (type == AdmobPreloader.SHARE) {
            View adView = type.getAdView(getActivity());
            admobLayout.addView(adView);
        }
    }

    /**
     * Looks inside this fragment's own layout; only valid after onCreateView has set rootView.
     */
    public View findViewById(int id) {
        return rootView.findViewById(id);
    }
}
