/*
 * Lets the user preview and pick a skin and a home background, showing scaled-down camera and home
 * previews that are redrawn as choices change. onCreate builds the helpers and restores the
 * preview background. It then either uses a stored root size or waits for the first global layout
 * to measure the root view before creating the background controller that draws the preview
 * background. Skin list clicks, background grid clicks, seek bar releases and cropped gallery
 * photos each update preview state held in SkinController, homeApplier and bgController, then
 * redraw the previews. saveAndFinish calls their save and apply methods only when isChangedTheme
 * reports a change; otherwise the activity just finishes.
 */
package jp.quatenex.linecamera.android.settings.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.otto.Bus;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.utils.helper.EndAnimationListener;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.BaseActivity;
import jp.quatenex.linecamera.android.common.attribute.BusAware;
import jp.quatenex.linecamera.android.common.helper.NewMarkHelper;
import jp.quatenex.linecamera.android.common.helper.PopupSeekBarHelper;
import jp.quatenex.linecamera.android.common.home.HomeStyleApplier;
import jp.quatenex.linecamera.android.common.home.background.HomeBgController;
import jp.quatenex.linecamera.android.common.home.background.HomeBgControllerImpl;
import jp.quatenex.linecamera.android.common.home.background.HomeBgGridAdapter;
import jp.quatenex.linecamera.android.common.home.background.HomeBgGridItem;
import jp.quatenex.linecamera.android.common.home.background.NullHomeBgController;
import jp.quatenex.linecamera.android.common.home.model.HomeBackground;
import jp.quatenex.linecamera.android.common.model.NewMarkType;
import jp.quatenex.linecamera.android.common.otto.MainThreadBus;
import jp.quatenex.linecamera.android.common.preference.ScreenPreference;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.SkinController;
import jp.quatenex.linecamera.android.common.skin.SkinStyleHelper;
import jp.quatenex.linecamera.android.common.skin.SkinType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.widget.ExpandableHeightGridView;
import jp.quatenex.linecamera.android.common.widget.PopupSeekBar;
import jp.quatenex.linecamera.android.edit.adapter.newmark.VersionNewMarkDisabler;
import jp.quatenex.linecamera.android.edit.model.Size;
import jp.quatenex.linecamera.android.edit.util.GalleryAndCropConnector;
import jp.quatenex.linecamera.android.home.HomeAdapter;
import jp.quatenex.linecamera.android.home.HomeLayoutUtil;
import jp.quatenex.linecamera.android.settings.SkinItemAdapter;
import jp.quatenex.linecamera.android.settings.SkinSettingsHelper;
import jp.quatenex.linecamera.android.settings.SkinSettingsHelper.ThemeSettingsType;
import jp.quatenex.linecamera.android.settings.SkinSettingsLayoutHolder;
import jp.quatenex.linecamera.android.shooting.controller.FaceDetectorHolder;
import jp.quatenex.linecamera.android.shooting.record.video.VideoCtrl;

/**
 * Registers itself as the global layout listener so it can measure the root view, and exposes a
 * main-thread bus through BusAware.
 */
public class SettingsSkinAndHomeActivity extends BaseActivity implements ViewTreeObserver.OnGlobalLayoutListener, BusAware {
    /**
     * AREA_CODE tags home and background events, and AREA_CODE_SKIN tags skin and back events, in
     * the NStatHelper calls below.
     */
    public static final String AREA_CODE = "set_hom";
    private static final String AREA_CODE_SKIN = "set_skn";
    /**
     * These four keys are written in onSaveInstanceState: the preview skin is stored as its int
     * value, and the other three as Serializable objects.
     */
    private static final String PARAM_SKIN_PREVIEW = "paramSkinPreview";
    private static final String PARAM_BACKGROUND_PREVIEW = "paramHomeBackgroundPreview";
    private static final String PARAM_BG_IMAGE_SIZE = "paramBgImageSize";
    private static final String PARAM_CURRENT_MENU = "paramThemeSettingsType";
    private ScreenPreference screenPreference;
    private ViewGroup colorHolder;
    private Size rootViewSize;
    private View rootView;
    private ImageButton doneBtn;
    public HomeAdapter homeAdapter;
    private SkinItemAdapter skinAdapter;
    private HomeBgGridAdapter bgAdapter;
    /**
     * Starts as a NullHomeBgController so that calls made before the root size is known have an
     * object to reach; initBgController replaces it.
     */
    private HomeBgController bgController = new NullHomeBgController();
    private GalleryAndCropConnector galleryConnector;
    /**
     * Set only when the listener is registered, so that onDestroy removes it only then; it stays
     * registered afterwards, so onGlobalLayout runs on every layout pass.
     */
    private boolean hasGlobalLayoutListener;
    /**
     * Set when the album is opened; from then on onGlobalLayout stops re-measuring the root view
     * and no longer rebuilds bgController.
     */
    private boolean isGoAlbum;
    private ImageButton settingButton;
    private SkinSettingsHelper skinChanger;
    private HomeStyleApplier homeApplier;
    /**
     * Tracks the open sub menu; skin radio clicks and background grid clicks are ignored unless
     * this matches SKIN or BACKGROUND respectively.
     */
    private ThemeSettingsType currentType = ThemeSettingsType.MAIN;
    /**
     * Filled lazily by getBgSize, or from the saved state in onRestoreInstanceState.
     */
    private Size bgImageSize;

    private PopupSeekBar blurSeekBar;
    private PopupSeekBar brightnessSeekBar;
    private ImageView character;
    private TextView blurTextView;
    private TextView brightnessTextView;
    private RecyclerView homeGridView;

    private LogObject LOG = new LogObject("SkinSetting");

    /**
     * Handed out by getBus.
     */
    Bus bus = new MainThreadBus();

    /**
     * Each getter calls findViewById on every call, so the holder works only after setContentView
     * has run in onCreate; SkinSettingsHelper and HomeBgControllerImpl reach the views through it.
     */
    private SkinSettingsLayoutHolder layoutHolder = new SkinSettingsLayoutHolder() {

        @Override
        public ViewGroup getSkinSettingBottomLayout() {
            return (ViewGroup) findViewById(R.id.skin_setting_bottom_layout);
        }

        @Override
        public ViewGroup getSubMenuLayout(ThemeSettingsType type) {
            // SKIN and BACKGROUND map to their own layouts; any other type, MAIN included, falls
            // back to the main layout.
            ViewGroup layout;
            switch (type) {
                case SKIN:
                    layout = (ViewGroup) findViewById(R.id.skin_settings_skin_layout);
                    break;
                case BACKGROUND:
                    layout = (ViewGroup) findViewById(R.id.skin_settings_bg_layout);
                    break;
                default:
                    layout = (ViewGroup) findViewById(R.id.skin_settings_main_layout);
                    break;
            }
            return layout;
        }

        @Override
        public ExpandableHeightGridView getBgGridView() {
            return (ExpandableHeightGridView) findViewById(R.id.bgSelectGrid);
        }

        @Override
        public SeekBar getBlurSeekBar() {
            return (SeekBar) findViewById(R.id.blurSeekBar);
        }

        @Override
        public SeekBar getBrightnessSeekBar() {
            return (SeekBar) findViewById(R.id.brightnessSeekBar);
        }

        @Override
        public ImageView getBgImageView() {
            return (ImageView) findViewById(R.id.home_image_bg);
        }

        @Override
        public ImageView getMainBgThumbView() {
            return (ImageView) findViewById(R.id.theme_setting_bg_type_label);
        }
    };

    /**
     * Receives the album pick and crop results started from the background grid's gallery item.
     */
    private GalleryAndCropConnector.GalleryAndCropConnectorListener galleryConnectorListener = new GalleryAndCropConnector.GalleryAndCropConnectorListener() {
        @Override
        public void onCropped(SafeBitmap bitmap) {
            // The cropped bitmap is handed to bgController; only after it is drawn is the preview
            // background replaced, with blur and brightness both set to 0.
            bgController.onPhotoCropped(bitmap, new HomeBgControllerImpl.OnBgDrawnListener() {
                @Override
                public void onBgDrawn() {
                    // -10: background taken from a cropped photo
                    HomeBackground properties = new HomeBackground(-10);
                    properties.blur = 0;
                    properties.brightness = 0;
                    homeApplier.setPreviewBackground(properties);
                    homeApplier.onThemeChanged();

                    previewInvalidate();
                    updateCharacter();
                }
            });
        }

        @Override
        public Size getCropTargetSize() {
            // The crop target is the size of the preview background image view, as cached by
            // getBgSize.
            return getBgSize();
        }

        @Override
        public Size getThumbTargetSize() {
            return null;
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_skin_theme_layout);

        screenPreference = new ScreenPreference(this);
        rootView = findViewById(R.id.root_view);

        skinChanger = new SkinSettingsHelper(layoutHolder);
        skinChanger.setSkinShowEndAnimationListener(new EndAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                skinAdapter.notifyDataSetChanged();
            }
        });

        homeApplier = new HomeStyleApplier(this);
        galleryConnector = new GalleryAndCropConnector(this, galleryConnectorListener, false);

        // only preview
        homeApplier.setThemeSettingsPreviewMode(true);

        if (savedInstanceState == null) {
            SkinController.INSTANCE.initPreviewSkinType();
        } else {
            HomeBackground prevHomeBackground = (HomeBackground) savedInstanceState.getSerializable(PARAM_BACKGROUND_PREVIEW);
            // A cropped-photo background (-10) is not reapplied, so homeApplier keeps its own
            // preview background in that case.
            if (prevHomeBackground.getSelectedValue() != -10) {
                homeApplier.setPreviewBackground(prevHomeBackground);
            }
        }

        // initView must run before initBgGridListView, which uses the seek bars and labels it
        // finds. initSkinListView creates skinAdapter, which later handlers depend on.
        init();


        initView();

        initSkinListView();
        initBgGridListView();

        // When no size is stored, the background controller is built later, from onGlobalLayout;
        // otherwise it is built at once from the stored size.
        rootViewSize = screenPreference.getSkinAndHomeSize();

        // no stored size yet: wait until the root view is laid out
        if (rootViewSize == null) {
            hasGlobalLayoutListener = true;

            rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        } else {
            initBgController();
        }

        HomeBackground themeBackground = homeApplier.getPreviewBackground();
        // The blur and brightness controls are disabled only when the preview background's
        // selected value is -1.
        setEnableBGSeekbar(themeBackground.getSelectedValue() == -1 ? false : true);

        // While the skin new mark is showing, the skin sub menu opens right away and the list
        // scrolls to the first item carrying the mark.
        if (NewMarkHelper.instance().isNewMarkVisible(NewMarkType.SKIN)) {
            onSkinSettingClick(null);
            ListView skinList = (ListView) findViewById(R.id.skin_list);
            skinList.setSelection(skinAdapter.getFirstNewMark());
        }

    }

    /**
     * Sets up the home preview as a two-column grid with a non-clickable settings button. The
     * grid's top offset is the home_skin_line dimension when the theme background's selected value
     * is -1, and 50 dp otherwise, which matches the rule in updateCharacter.
     */
    private void init() {

        homeGridView = (RecyclerView) findViewById(R.id.home_menu_preview);
        character = (ImageView) findViewById(R.id.home_image_skin);
        settingButton = (ImageButton) findViewById(R.id.home_button_setting);
        settingButton.setClickable(false);
        homeAdapter = new HomeAdapter(true);
        GridLayoutManager manager = new GridLayoutManager(this, 2);
        homeGridView.setLayoutManager(manager);
        homeGridView.setAdapter(homeAdapter);
        homeGridView.setVisibility(View.VISIBLE);
        int top = homeApplier.getThemeBackground().getSelectedValue() == -1 ? (int) getResources().getDimension(R.dimen.home_skin_line) : GraphicUtils.dipsToPixels(50.0f);
        HomeLayoutUtil.initGridViewLayout(homeGridView, character, top);

    }

    /**
     * Returning false keeps any options menu from being shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * currentType is reset to MAIN first, so list and grid clicks are ignored from here on. When
     * skinChanger does not consume the press, a changed theme is saved rather than discarded. The
     * skin new mark is disabled on every back press.
     */
    @Override
    public void onBackPressed() {
        NStatHelper.sendEvent(AREA_CODE_SKIN, "backbutton");
        currentType = ThemeSettingsType.MAIN;
        if (skinChanger.onBackPressed() == false) {
            if (isChangedTheme()) {
                saveAndFinish();
            } else {
                finish();
            }
        }
        skinAdapter.disableNewMark(NewMarkType.SKIN);
    }

    /**
     * The layout listener is removed only if onCreate registered it. Then the applier and the
     * current controller's background bitmap are released.
     */
    @Override
    protected void onDestroy() {
        if (hasGlobalLayoutListener) {
            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
        homeApplier.release();
        bgController.releaseBgBitmap();

        skinAdapter.onDestroy();

        super.onDestroy();
    }

    /**
     * Leaving the screen in any way clears the skin new mark.
     */
    @Override
    protected void onPause() {
        super.onPause();
        skinAdapter.disableNewMark(NewMarkType.SKIN);
    }

    /**
     * A layout pass re-measures only when no size is known or the height differs from the stored
     * one; a width change alone does nothing. For example, with 1080x1920 stored, a pass reporting
     * a height of 1800 stores 1080x1800 and rebuilds bgController.
     */
    @Override
    public void onGlobalLayout() {
        if (!isGoAlbum) {
            if (rootViewSize == null || rootView.getHeight() != rootViewSize.height) {
                rootViewSize = new Size(rootView.getWidth(), rootView.getHeight());
                screenPreference.putSkinAndHomeSize(rootViewSize);
                initBgController();
            }
        }
    }

    /**
     * Each call builds a new controller for the current rootViewSize. Its draw callback redraws
     * the theme and the skin, and the preview is laid out again afterwards.
     */
    private void initBgController() {
        bgController = new HomeBgControllerImpl(this, layoutHolder, rootViewSize, new HomeBgControllerImpl.OnBgDrawnListener() {
            @Override
            public void onBgDrawn() {
                homeApplier.onThemeChanged();
                updateSkin();
            }
        });
        initPreviewAndBackground();
    }

    /**
     * The done button sends the same "backbutton" event as back, then goes through saveAndFinish,
     * which still finishes without saving if nothing changed. The seek bar casts require the
     * layout to use PopupSeekBar.
     */
    private void initView() {
        doneBtn = (ImageButton) findViewById(R.id.theme_setting_done_btn);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NStatHelper.sendEvent(AREA_CODE_SKIN, "backbutton");
                saveAndFinish();
            }
        });
        ResType.IMAGE.apply(StyleGuide.OK_BTN, doneBtn);
        SkinStyleHelper.updateSettings(findViewById(R.id.skin_setting_bottom_layout));
        ResType.IMAGE.apply(StyleGuide.SIMPLE_FG, Option.DEEPCOPY, findViewById(R.id.setting_skin_button_back), findViewById(R.id.setting_skin_bg_button_back));
        blurSeekBar =(PopupSeekBar) findViewById(R.id.blurSeekBar);
        brightnessSeekBar =(PopupSeekBar) findViewById(R.id.brightnessSeekBar);
        blurTextView = (TextView) findViewById(R.id.skin_bg_text_blur);
        brightnessTextView = (TextView) findViewById(R.id.skin_bg_text_brightness);
    }

    /**
     * The controller receives the preview background before the previews are scaled and skinned.
     * homeApplier redraws here only when prepareBgBitmap returns true.
     */
    private void initPreviewAndBackground() {
        HomeBackground themeBackground = homeApplier.getPreviewBackground();
        LOG.debug("loaded background: " + themeBackground);

        bgController.setBackgroundProperties(themeBackground);
        initPreview();
        updateSkin();

        // init preview background image
        if (bgController.prepareBgBitmap(themeBackground)) {
            homeApplier.onThemeChanged();
        }
    }

    /**
     * Shrinks both previews so they sit side by side with three equal horizontal gaps. For
     * example, with w=1080, rootHeight=1920 and a 400 px bar: h=1520, pw=486, f=0.45, ph=864. That
     * fits, so py=328 and px=36. The camera preview starts at x=36 and the home preview at
     * px2=558, leaving 36 px on the right.
     */
    private void initPreview() {

        final int w = rootViewSize.width;
        // h is the height left above the bottom settings bar. rootHeight is the full root height
        // and serves as the unscaled height of each preview.
        final int h = rootViewSize.height - getResources().getDimensionPixelSize(R.dimen.setting_skin_bottom_height);
        final int rootHeight = rootViewSize.height;

        final View homePreview = findViewById(R.id.home_preview);
        final View cameraPreview = findViewById(R.id.camera_preview);

        // style the preview borders
        ResType.BG.apply(StyleGuide.FG01_10_8, findViewById(R.id.camera_preview_border),findViewById(R.id.home_preview_border));

        float scale = 0.9f;
        int pw = (int) (w / 2.f * scale);
        float f = (float) pw / w;
        int ph = (int) (rootHeight * f);
        int px = (int) (w * 0.1 / 3.0);
        int py;

        // previews too tall: scale by the available height instead
        if (ph > h) {
            // For example, with w=1080, rootHeight=1000 and a 600 px bar: h=400 and ph=450 is too
            // tall. f becomes 0.36, pw=388 and py=20, and the leftover 304 px splits into gaps of
            // px=101.
            f = (float) h / rootHeight * scale;
            pw = (int) (w * f);

            py = (int) (h * 0.05);
            int pdiff = w - pw * 2;
            px = pdiff / 3;
        } else {
            py = (h - ph) / 2;
        }
        // The home preview is shifted past the camera preview's width plus two gaps.
        int px2 = pw + px * 2;

        // home preview
        AnimationSet s2 = new AnimationSet(true);
        TranslateAnimation t = new TranslateAnimation(0, px2, 0, py);
        // With zero duration and fill-after, these animations only transform how the previews are
        // drawn. Their layout bounds stay at full size.
        ScaleAnimation sc = new ScaleAnimation(f, f, f, f);
        s2.addAnimation(sc);
        s2.addAnimation(t);
        s2.setFillAfter(true);
        homePreview.startAnimation(s2);

        //camera preview
        AnimationSet s1 = new AnimationSet(false);
        sc = new ScaleAnimation(f, f, f, f);
        t = new TranslateAnimation(0, px, 0, py);
        s1.addAnimation(sc);
        s1.addAnimation(t);
        s1.setFillAfter(true);
        cameraPreview.startAnimation(s1);

        // The video switch button is hidden when video recording is unsupported, and shop_btn is
        // hidden when the face detector is disabled.
        if (!VideoCtrl.isVideoRecordSupported()) {
            findViewById(R.id.bottom_switch_btn).setVisibility(View.GONE);
        }

        if (!FaceDetectorHolder.INSTANCE.isEnabled()) {
            findViewById(R.id.shop_btn).setVisibility(View.GONE);
        }

    }

    /**
     * Builds the skin list and shows the current preview skin in both the color holder and the
     * adapter's selection.
     */
    private void initSkinListView() {
        colorHolder = (ViewGroup) findViewById(R.id.skin_color_holder);
        SkinStyleHelper.updateSkinStatus(colorHolder, SkinController.INSTANCE.getPreviewSkinType());

        ListView skinList = (ListView) findViewById(R.id.skin_list);
        skinAdapter = new SkinItemAdapter(this);
        skinAdapter.setSelectedValue(SkinController.INSTANCE.getPreviewSkinType().value);
        skinAdapter.setRadioBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentType == ThemeSettingsType.SKIN) {
                    // The row holder is read from the tag of the radio button's parent, so the
                    // button must sit directly inside a row view tagged with a ListItemHolder.
                    SkinItemAdapter.ListItemHolder holder = (SkinItemAdapter.ListItemHolder) ((View) v.getParent()).getTag();
                    NStatHelper.sendEvent(AREA_CODE_SKIN, "color", String.format("S:%s", holder.item.nClickDocId));

                    // The preview, color holder and adapter selection are updated before
                    // SkinController's preview type is set. After that, the applier redraws the
                    // theme.
                    SkinType st = SkinType.getThemeTypeFromValue(holder.item.value);
                    updateSkin(st);
                    SkinStyleHelper.updateSkinStatus(colorHolder, st);
                    skinAdapter.setSelectedValue(st.value);
                    skinAdapter.notifyDataSetChanged();
                    SkinController.INSTANCE.setPreviewSkinType(st);
                    homeApplier.onThemeChanged();
                }
            }
        });
        skinAdapter.addNewMarkDisabler(new VersionNewMarkDisabler<>());
        skinList.setAdapter(skinAdapter);
    }

    /**
     * One listener serves both seek bars. Only releasing the thumb asks bgController to redraw;
     * after that, the controller's properties are copied into the applier's preview background.
     */
    private void initBgGridListView() {
        ResType.TEXT.apply(StyleGuide.SETTING_LABEL, blurTextView, brightnessTextView);
        SeekBar.OnSeekBarChangeListener seekbarListener = new PopupSeekBar.OnPopupSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                bgController.onSeekbarChanged(new HomeBgControllerImpl.OnBgDrawnListener() {
                    @Override
                    public void onBgDrawn() {
                        homeApplier.setPreviewBackground(bgController.getBackgroundProperties());
                        homeApplier.onThemeChanged();
                    }
                });
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public View onCreateView(Context context) {
                return PopupSeekBarHelper.inflatePopupLayout(context);
            }

            @Override
            public void onUpdateView(View v, PopupSeekBar seekBar) {
                TextView tv = (TextView) v;

                // Only the popup text is adjusted here; the bar's own progress is unchanged.
                int prog = seekBar.getProgress();
                // brightness is shown centered on zero
                if (seekBar.getId() == R.id.brightnessSeekBar) {
                    // Progress 150 displays 50, and progress 0 displays -100.
                    prog -= 100;
                }

                tv.setText(Integer.toString(prog));
            }
        };

        blurSeekBar.setOnSeekBarChangeListener(seekbarListener);
        brightnessSeekBar.setOnSeekBarChangeListener(seekbarListener);

        SkinStyleHelper.updateSettingSeekBar(blurSeekBar);
        SkinStyleHelper.updateSettingSeekBar(brightnessSeekBar);

        ExpandableHeightGridView gridView = (ExpandableHeightGridView) findViewById(R.id.bgSelectGrid);
        bgAdapter = new HomeBgGridAdapter(this);
        gridView.setExpanded(true);
        gridView.setAdapter(bgAdapter);
        // Grid clicks count only while the background sub menu is open.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (currentType == ThemeSettingsType.BACKGROUND) {
                    HomeBgGridItem item = (HomeBgGridItem) bgAdapter.getItem(position);
                    NStatHelper.sendEvent(AREA_CODE, "background", item.nClicksId);

                    // The gallery item only opens the album; the background changes later, through
                    // galleryConnectorListener and onActivityResult.
                    if (item.type == HomeBgGridItem.BgItemType.GALLERY) {
                        galleryConnector.startAlbumActivity();
                        isGoAlbum = true;
                    } else {
                        boolean enable = false;
                        // The seek bars are enabled when the item's value is not -1. A MORE item
                        // instead takes this from the controller's current background and keeps
                        // the seek bar positions. Any other item resets them.
                        if (item.value != -1) {
                            enable = true;
                        }

                        if (item.type == HomeBgGridItem.BgItemType.MORE) {
                            HomeBackground hb = bgController.getBackgroundProperties();
                            if (hb.getSelectedValue() != -1) {
                                enable = true;
                            } else {
                                enable = false;
                            }
                        } else {
                            bgController.resetSeekbar();
                        }
                        setEnableBGSeekbar(enable);

                        // Once the controller has drawn the chosen background, the grid, the
                        // preview background, the skin colors and the character visibility are all
                        // refreshed from it.
                        bgController.onBgSelected(item, new HomeBgControllerImpl.OnBgDrawnListener() {
                            @Override
                            public void onBgDrawn() {
                                bgAdapter.notifyDataSetChanged();
                                homeApplier.setPreviewBackground(bgController.getBackgroundProperties());
                                homeApplier.onThemeChanged();
                                previewInvalidate();
                                updateSkin();
                                updateCharacter();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * When the preview background's selected value is not -1, the character image is hidden and
     * the grid starts 50 dp down. Otherwise the character is shown and the grid starts at
     * home_skin_line.
     */
    private void updateCharacter() {
        int top;
        if (homeApplier.getPreviewBackground().getSelectedValue()!=-1) {
            character.setVisibility(View.GONE);
            top = GraphicUtils.dipsToPixels(50.0f);
        } else {
            character.setVisibility(View.VISIBLE);
            top = (int) getResources().getDimension(R.dimen.home_skin_line);
        }

        HomeLayoutUtil.initGridViewLayout(homeGridView, character, top);
    }

    /**
     * Enables or disables the two seek bars and their labels together.
     */
    private void setEnableBGSeekbar(boolean enable) {
        blurSeekBar.setEnabled(enable);
        brightnessSeekBar.setEnabled(enable);
        blurTextView.setEnabled(enable);
        brightnessTextView.setEnabled(enable);
    }

    private void updateSkin() {
        updateSkin(SkinController.INSTANCE.getPreviewSkinType());
    }

    /**
     * SkinStyleHelper returns the color it applied to the home preview, and that color is passed
     * to homeAdapter. The left scroll button is always hidden. The right one is tinted white when
     * type.isLINECamera() is true, and otherwise takes the skin's color_p2_01 attribute.
     */
    private void updateSkin(SkinType type) {
        View homePreview = findViewById(R.id.home_preview);
        View cameraPreview = findViewById(R.id.camera_preview);

        int skinColor = SkinStyleHelper.updateSkinHomePreview(homeApplier, bgController, type.themeId);

        SkinStyleHelper.updateSkinCameraPreview(type, cameraPreview);
        homeAdapter.updateSkinPreview(type, skinColor);
        homePreview.invalidate();

        findViewById(R.id.home_left_scroll).setVisibility(View.GONE);
        ImageButton rightScrollBtn = (ImageButton) findViewById(R.id.home_right_scroll);
        if (type.isLINECamera()) {
            rightScrollBtn.setColorFilter(Color.WHITE);
        } else {
            SkinStyleHelper.updateSkinStatus(type, rightScrollBtn, R.attr.color_p2_01);
        }
    }

    /**
     * bgController is asked about a photo change only when homeApplier reports none; a change in
     * the skin alone also counts.
     */
    private boolean isChangedTheme() {
        boolean isChanged = homeApplier.isChanged();
        if (!isChanged) {
            isChanged = bgController.isPhotoBgChanged();
        }
        return isChanged || SkinController.INSTANCE.isChanged();
    }

    private void previewInvalidate() {
        View homePreview = findViewById(R.id.home_preview);
        homePreview.invalidate();
    }

    /**
     * Takes a View so it fits a layout click handler; onCreate calls it with null, so the view is
     * not used.
     */
    public void onSkinSettingClick(View view) {
        NStatHelper.sendEvent(AREA_CODE, "skinsetting");
        skinAdapter.notifyDataSetChanged();
        activateSubMenu(ThemeSettingsType.SKIN);
    }

    public void onThemeBgSettingClick(View view) {
        NStatHelper.sendEvent(AREA_CODE, "bgsetting");
        activateSubMenu(ThemeSettingsType.BACKGROUND);
    }

    /**
     * currentType is set before the sub menu is shown, so the click handlers already see the new
     * mode.
     */
    private void activateSubMenu(ThemeSettingsType type) {
        currentType = type;
        skinChanger.activateSubMenu(type);
    }

    public void onClickBackBtn(View view) {
        onBackPressed();
    }

    /**
     * For a skin docId of x and a selected grid item whose nClicksId is "-3", the event data is
     * "S:x,B:NONE". The background, skin and home style are saved in that order before finishing.
     */
    private void saveAndFinish() {
        if (!isChangedTheme()) {
            finish();
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("S:").append(SkinController.INSTANCE.getPreviewSkinType().nClickDocId);

            HomeBgGridItem item = bgAdapter.getSelectedItem();
            sb.append(",").append("B:").append(item.nClicksId.equals("-3") ? "NONE" : item.nClicksId);


            NStatHelper.sendEvent(AREA_CODE, "save", sb.toString());

            bgController.save();
            SkinController.INSTANCE.apply();
            homeApplier.save();

            finish();
        }
    }

    /**
     * Every result goes to galleryConnector first. A successful album pick also enables the blur
     * and brightness controls.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        galleryConnector.onActivityResult(requestCode, resultCode, data);
        // 1003: photo picked from the album
        if (requestCode == 1003 && resultCode == Activity.RESULT_OK) {
            setEnableBGSeekbar(true);
        }
    }

    /**
     * The first call fixes the size of home_image_bg. Later calls return that cached value even if
     * the view changes size.
     */
    private Size getBgSize() {
        if (bgImageSize == null) {
            View v = findViewById(R.id.home_image_bg);
            bgImageSize = new Size(v.getWidth(), v.getHeight());
        }
        return bgImageSize;
    }

    /**
     * Calling getBgSize here also caches the size if it had not been read yet.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PARAM_SKIN_PREVIEW, SkinController.INSTANCE.getPreviewSkinType().value);
        skinChanger.onSaveInstanceState(outState);

        outState.putSerializable(PARAM_BG_IMAGE_SIZE, getBgSize());
        outState.putSerializable(PARAM_BACKGROUND_PREVIEW, homeApplier.getPreviewBackground());
        outState.putSerializable(PARAM_CURRENT_MENU, currentType);
    }

    /**
     * Android calls this after onStart, so it runs after onCreate has built the views. The preview
     * skin type, background size and menu set here apply to later redraws and clicks.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        skinChanger.onRestoreInstanceState(savedInstanceState);

        bgImageSize = (Size) savedInstanceState.getSerializable(PARAM_BG_IMAGE_SIZE);

        SkinType skinType = SkinType.getThemeTypeFromValue(savedInstanceState.getInt(PARAM_SKIN_PREVIEW));
        SkinController.INSTANCE.setPreviewSkinType(skinType);

        currentType = (ThemeSettingsType) savedInstanceState.getSerializable(PARAM_CURRENT_MENU);
    }

    /**
     * Returns the activity's MainThreadBus.
     */
    @Override
    public Bus getBus() {
        return bus;
    }


}
