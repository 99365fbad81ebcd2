/*
 * Shows a popup menu of photo actions for the collage editor at a tapped screen point, with a
 * pointer graphic aimed at that point. showTabMenu is the entry point: it records where the menu
 * was opened from, makes the matching items visible, measures the content, places the window above
 * or below the point, and then shows the dialog. Each item dismisses the menu, sends an analytics
 * event and calls the CollageCtrl passed to the constructor; delete and new collage first ask for
 * confirmation in a separate alert. Item visibility is set before positioning because the window's
 * place and the background's size come from the measured content.
 */
package jp.quatenex.linecamera.android.edit.collage.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.helper.AlertDialogHelper;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.util.DeviceUtils;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.edit.collage.controller.CollageCtrl;
import jp.quatenex.linecamera.android.edit.collage.model.CollageModel;

public class CollageTapMenuDialog extends Dialog {
    protected static final LogObject LOG = new LogObject("collage");
    
    /**
     * Which edge of the menu carries the pointer: TOP when the menu opens below the point, BOTTOM
     * when it opens above it.
     */
    enum PICKER_DIRECTION {
        TOP,
        BOTTOM
    }
    
    /**
     * Where the menu was opened from; it decides which items adjustMenuItem shows and which
     * analytics area code the camera and album items send.
     */
    public enum MenuRunFrom {
        PLUS_BTN,
        GRID_PHOTO_EXIST,
        GRID_PHOTO_NOTHING,
        FREE_PHOTO_EXIST,
        FREE_PHOTO_NOTHING 
    }
    
    private View takePhoto;
    private View takeAlbum;
    private View flip;
    private View cutting;
    private View delete;
    private View newCollage;
    private View resetPhoto;
    
    private CollageModel model;
    /**
     * Stays PLUS_BTN until the first showTabMenu call replaces it.
     */
    private MenuRunFrom menuRunFrom = MenuRunFrom.PLUS_BTN;
    Context context;
    ArrayList<ViewGroup> menuLayoutList = new ArrayList<ViewGroup>();
    
    ViewGroup menuContainer;
    View menuTopArea;
    View menuBottomArea;
    View bgLayoutView;
    View bgLeft;
    View bgMid;
    View bgRight;
    
    /**
     * Area code for the camera and album items when opened from PLUS_BTN, and for the new collage
     * item in every case.
     */
    final String PLUS_AREA_CODE = "clg_pmu";
    final CollageCtrl controller;
    
    /**
     * Setup reads the model from the controller, inflates the layout, then collects and hides the
     * menu rows before looking up the pointer views and item views.
     */
    public CollageTapMenuDialog(Context context, CollageCtrl controller) {
        super(context, R.style.CollagePopupMenuDialog);
        this.context = context;
        this.controller = controller;
        
        model = controller.getCollageModel();
        
        // requestWindowFeature has to run before setContentView, because a window feature cannot
        // be requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.camera_image_collage_tapmenu_layout);
        
        buildLayoutList();
        
        initMenuPicker();
        initMenu();
        
        setCanceledOnTouchOutside(true);
    }
    
    /**
     * Collects each direct FrameLayout child of the menu container into menuLayoutList and hides
     * it; any other child type is skipped. adjustWidth later relies on this list.
     */
    private void buildLayoutList() {
        menuContainer = (LinearLayout)findViewById(R.id.tap_menu_layout);
        
        for(int i=0;i<menuContainer.getChildCount();i++) {
            View child = menuContainer.getChildAt(i);
            
            if(child instanceof FrameLayout) {
                menuLayoutList.add((ViewGroup)child);
                child.setVisibility(View.GONE);
                
            }
        }
    }
    
    /**
     * An ACTION_UP that the base Dialog does not consume, for example on the menu's own
     * background, dismisses the menu. Touches outside the window are handled by
     * setCanceledOnTouchOutside instead.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = super.onTouchEvent(event);
        
        if(consumed == false) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                dismiss();
                consumed = true;
                break;
            }
        }
        return consumed;
    }
    
    /**
     * Chooses one of two analytics area codes from the model's layout type, read when an item is
     * tapped.
     */
    String getMenuAreaCode() {
        return model.isGridLayoutType() ? "clg_pfx" : "clg_pfr";
    }
    
    /**
     * Each handler dismisses the menu before acting, so the menu is already gone when the
     * controller runs or a confirmation alert opens. After the handlers are set, the same
     * background style goes on all seven items and the same image style goes on each icon.
     */
    private void initMenu() {
        takePhoto = findViewById(R.id.tap_menu_take_photo);
        takePhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // Opened from PLUS_BTN this sends PLUS_AREA_CODE; in every other case it sends
                    // the layout-dependent code.
                    NStatHelper.sendEvent(menuRunFrom == MenuRunFrom.PLUS_BTN ? PLUS_AREA_CODE : getMenuAreaCode(), "camera");
                    controller.onTapMenuTakePhotoFromCamera();
                }
            });
        takeAlbum = findViewById(R.id.tap_menu_take_album);
        takeAlbum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    NStatHelper.sendEvent(menuRunFrom == MenuRunFrom.PLUS_BTN ? PLUS_AREA_CODE : getMenuAreaCode(), "album");
                    // The flag is true for PLUS_BTN, FREE_PHOTO_NOTHING and GRID_PHOTO_NOTHING,
                    // and false for the two PHOTO_EXIST cases.
                    controller.onTapMenuTakePhotoFromAlbum(menuRunFrom == MenuRunFrom.PLUS_BTN || menuRunFrom == MenuRunFrom.FREE_PHOTO_NOTHING || menuRunFrom == MenuRunFrom.GRID_PHOTO_NOTHING);
                }
            });
        flip = findViewById(R.id.tap_menu_flip);
        flip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    NStatHelper.sendEvent(getMenuAreaCode(), "flip");
                    controller.onTapMenuFlipPhoto();
                }
            });
        cutting = findViewById(R.id.tap_menu_cutting);
        cutting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    NStatHelper.sendEvent(getMenuAreaCode(), "cut");
                    controller.onTapMenuCuttingPhoto();
                }
            });
        delete = findViewById(R.id.tap_menu_delete);
        delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    NStatHelper.sendEvent(getMenuAreaCode(), "delete");
                    
                    // The controller acts only when the alert reports BUTTON_POSITIVE; any button
                    // press closes the alert.
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {                    
                        @Override
                        public void onClick(DialogInterface dialog, int which) {                            
                            if(which == DialogInterface.BUTTON_POSITIVE) {
                                controller.onTapMenuDeletePhoto();
                            }                            
                            AlertDialogHelper.dismissDialogSafely(dialog);
                        }
                    };
                    String message = context.getString(R.string.collage_plus_menu_delete_msg);
                    AlertDialogHelper.showAlertDialog(context
                            , message
                            , R.string.collage_plus_menu_delete_cancel
                            , R.string.collage_plus_menu_delete_ok
                            , clickListener, null);
                    
                }
            });
        newCollage = findViewById(R.id.tap_menu_new_collage);
        newCollage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // New collage always reports under PLUS_AREA_CODE, whatever menuRunFrom holds.
                    NStatHelper.sendEvent(PLUS_AREA_CODE, "new");
                    
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {                    
                        @Override
                        public void onClick(DialogInterface dialog, int which) {                            
                            if(which == DialogInterface.BUTTON_POSITIVE) {
                                // The controller is called only for BUTTON_POSITIVE; any other
                                // button just closes the alert.
                                controller.onTapMenuNewCollage();
                            }                            
                            AlertDialogHelper.dismissDialogSafely(dialog);
                        }
                    };
                    String message = context.getString(R.string.collage_plus_menu_new_collage_msg);
                    AlertDialogHelper.showAlertDialog(context
                            , message
                            , R.string.collage_plus_menu_new_collage_cancel
                            , R.string.collage_plus_menu_new_collage_ok
                            , clickListener, null);
                }
            });
        resetPhoto = findViewById(R.id.tap_menu_reset_photo);
        resetPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    NStatHelper.sendEvent(getMenuAreaCode(), "resetposition");
                    controller.onTapMenuResetPhoto();
                }
            });
        
        ResType.BG.apply(StyleGuide.COLLAGE_TAP_BG, Option.DEFAULT, takePhoto);
        ResType.BG.apply(StyleGuide.COLLAGE_TAP_BG, Option.DEFAULT, takeAlbum);
        ResType.BG.apply(StyleGuide.COLLAGE_TAP_BG, Option.DEFAULT, flip);
        ResType.BG.apply(StyleGuide.COLLAGE_TAP_BG, Option.DEFAULT, cutting);
        ResType.BG.apply(StyleGuide.COLLAGE_TAP_BG, Option.DEFAULT, delete);
        ResType.BG.apply(StyleGuide.COLLAGE_TAP_BG, Option.DEFAULT, newCollage);
        ResType.BG.apply(StyleGuide.COLLAGE_TAP_BG, Option.DEFAULT, resetPhoto);
        
        
        ResType.IMAGE.apply(StyleGuide.FG05_01, Option.DEFAULT, findViewById(R.id.tap_menu_take_photo_icon));
        ResType.IMAGE.apply(StyleGuide.FG05_01, Option.DEFAULT, findViewById(R.id.tap_menu_take_album_icon));
        ResType.IMAGE.apply(StyleGuide.FG05_01, Option.DEFAULT, findViewById(R.id.tap_menu_flip_icon));
        ResType.IMAGE.apply(StyleGuide.FG05_01, Option.DEFAULT, findViewById(R.id.tap_menu_cutting_icon));
        ResType.IMAGE.apply(StyleGuide.FG05_01, Option.DEFAULT, findViewById(R.id.tap_menu_reset_photo_icon));
        ResType.IMAGE.apply(StyleGuide.FG05_01, Option.DEFAULT, findViewById(R.id.tap_menu_delete_icon));
        ResType.IMAGE.apply(StyleGuide.FG05_01, Option.DEFAULT, findViewById(R.id.tap_menu_reset_icon));
    }
    
    /**
     * Looks up the two spacer areas above and below the items and the three background pieces
     * (left, middle pointer, right) that setMenuPickerDirection and requestMenuPickerPosition
     * resize and restyle.
     */
    private void initMenuPicker() {
        menuTopArea = findViewById(R.id.tap_menu_top_margin);
        menuBottomArea = findViewById(R.id.tap_menu_bottom_margin);
        
        bgLayoutView = findViewById(R.id.up_down_background_layout);
        bgLeft = findViewById(R.id.left_bg_image);
        bgMid = findViewById(R.id.center_bg_image);
        bgRight = findViewById(R.id.right_bg_image);
    }

    /**
     * The order matters: items must be visible before adjustPosition measures the content, and the
     * window attributes must be set before show.
     */
    public void showTabMenu(MenuRunFrom type, Point pickerPoint) {
        menuRunFrom = type;
        adjustMenuItem();
        adjustPosition(pickerPoint);
        show();
    }
    
    /**
     * Gravity LEFT|TOP makes lp.x and lp.y offsets from the window area's top-left corner. The
     * method sets the pointer direction and the background pieces, then applies the window
     * attributes and fixes the content width.
     */
    @SuppressLint("RtlHardcoded")
    private void adjustPosition(Point pickerPoint) {
        View popupView = findViewById(android.R.id.content);
        // Measuring with UNSPECIFIED gives the content's natural size for the items now visible,
        // which the rest of the method uses as the menu's width and height.
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        
        int menuWidth = popupView.getMeasuredWidth();
        int menuHeight = popupView.getMeasuredHeight();
        
        if(AppConfig.isDebug()) {
            LOG.info(String.format("adjustPosition - pickerPoint(%d, %d) menu(%d, %d", pickerPoint.x, pickerPoint.y, menuWidth, menuHeight ));
        }
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.LEFT|Gravity.TOP ;
        
        // Puts the picker point at the middle of the menu. Example: x 500, width 300 gives
        // 300/2 = 150, so lp.x = 350.
        lp.x = pickerPoint.x - (menuWidth/2);
        
        // If the menu does not fit above the point, it opens below with the pointer on top.
        // Example: height 300 and y 200 gives TOP and lp.y 200; y 800 gives BOTTOM and lp.y 800 -
        // 300 = 500.
        if(pickerPoint.y < menuHeight) {
            setMenuPickerDirection(PICKER_DIRECTION.TOP);
            lp.y = pickerPoint.y;
        } else {
            setMenuPickerDirection(PICKER_DIRECTION.BOTTOM);
            lp.y = pickerPoint.y - menuHeight;
        }
        
        // Sizes the background pieces to the same measured width and height as the window.
        requestMenuPickerPosition(pickerPoint, menuWidth, menuHeight);
        
        
        //adjust window level
        getWindow().setAttributes(lp);
        
        //adjust inner width
        adjustWidth(menuWidth);
    }
    
    /**
     * A negative shift in dp moved from the top spacer to the bottom spacer when the pointer sits
     * at the bottom.
     */
    static final float PICKER_BOTTOM_TOP_OFFSET_DP = -0.5f;
    
    /**
     * Fixes the container at the measured width, then stretches each collected row and its first
     * child to that width so all rows match. Each collected FrameLayout must have a child at index
     * 0.
     */
    private void adjustWidth(int menuWidth) {
        //fix linear root layout
        ViewGroup.LayoutParams params = menuContainer.getLayoutParams();
        params.width = menuWidth;
        
        for(ViewGroup menuLayout : menuLayoutList) {
            menuLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            
            View child = menuLayout.getChildAt(0);
            child.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
    }
    
    /**
     * Places the pointer by sizing the left and right background pieces around the middle one.
     * Near either screen edge, one side gets a fixed width and the other takes the remaining
     * weight; otherwise both share the width equally, which centres the pointer.
     */
    private void requestMenuPickerPosition(Point pickerPoint, int menuWidth, int menuHeight) {

        int screenWidth = DeviceUtils.getDisplayWidth();

        int pickerWidth = context.getResources().getDimensionPixelSize(R.dimen.collage_tab_menu_picker_width);
        
        // The background is sized to the measured menu so the pieces cover exactly the content.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)bgLayoutView.getLayoutParams();
        
        layoutParams.height = menuHeight;
        layoutParams.width = menuWidth;
        
        bgLayoutView.setLayoutParams(layoutParams);

        // Near the left edge the left piece is taken to start at screen x 0. Example: x 100 and
        // pointer width 40 give a left width of 100 - 20 = 80.
        if(pickerPoint.x < menuWidth/2) {
            LinearLayout.LayoutParams lpLeft = (LinearLayout.LayoutParams)bgLeft.getLayoutParams();
            lpLeft.weight = 0.0f;
            lpLeft.width = pickerPoint.x-pickerWidth/2;
            
            // Keeps at least 5 px on the left; x 10 with pointer width 40 would give -10 and
            // becomes 5.
            if(lpLeft.width < 5) {
                lpLeft.width = 5;
            }
            bgLeft.setLayoutParams(lpLeft);
            
            LinearLayout.LayoutParams lpRight = (LinearLayout.LayoutParams)bgRight.getLayoutParams();
            lpRight.weight = 1.0f;
            lpRight.width = 0;
            bgRight.setLayoutParams(lpRight);
            
            if(AppConfig.isDebug()) {
                LOG.info("adjustPosition picker leftWidth :"+lpLeft.width);
            }
            
        } else {
            // Near the right edge the right piece gets a fixed width. Example: screen 1080, menu
            // 600 and x 900 (above 1080 - 300 = 780) give 1080 - 900 - 20 = 160 with pointer width
            // 40.
            if(pickerPoint.x > screenWidth-menuWidth/2) {
                LinearLayout.LayoutParams lpLeft = (LinearLayout.LayoutParams)bgLeft.getLayoutParams();
                lpLeft.weight = 1.0f;
                lpLeft.width = 0;
                bgLeft.setLayoutParams(lpLeft);
                
                LinearLayout.LayoutParams lpRight = (LinearLayout.LayoutParams)bgRight.getLayoutParams();
                lpRight.weight = 0.0f;
                lpRight.width = screenWidth-pickerPoint.x-pickerWidth/2;
                
                // Same 5 px floor as on the left side.
                if(lpRight.width < 5) {
                    lpRight.width = 5;
                }
                bgRight.setLayoutParams(lpRight);
                
                if(AppConfig.isDebug()) {
                    LOG.info("adjustPosition picker rightWidth :"+lpRight.width);
                }
            } else {
                // Equal weights on both sides put the middle pointer piece in the centre of the
                // menu, which matches lp.x centring the menu on the point. Only this case sets the
                // side heights to MATCH_PARENT.
                LinearLayout.LayoutParams lpLeft = (LinearLayout.LayoutParams)bgLeft.getLayoutParams();
                lpLeft.height = ViewGroup.LayoutParams.MATCH_PARENT;
                
                lpLeft.weight = 1.0f;
                lpLeft.width = 0;
                bgLeft.setLayoutParams(lpLeft);
                
                LinearLayout.LayoutParams lpRight = (LinearLayout.LayoutParams)bgRight.getLayoutParams();
                lpRight.height = ViewGroup.LayoutParams.MATCH_PARENT;
                lpRight.weight = 1.0f;
                lpRight.width = 0;  
                bgRight.setLayoutParams(lpRight);
                if(AppConfig.isDebug()) {
                    LOG.info("adjustPosition picker center");
                }
            }
        }
    }
    
    /**
     * Gives the pointer height to the spacer on the pointer side and the smaller height to the
     * other, then swaps in the top or bottom drawable set and applies the colour style.
     */
    private void setMenuPickerDirection(PICKER_DIRECTION direction ) {
        
        int pickerHeight = context.getResources().getDimensionPixelSize(R.dimen.collage_tab_menu_picker_height);
        int noPickerHeight = context.getResources().getDimensionPixelSize(R.dimen.collage_tab_menu_nopicker_height);
        
        if(direction == PICKER_DIRECTION.TOP) {
            LinearLayout.LayoutParams lpTop = (LinearLayout.LayoutParams)menuTopArea.getLayoutParams();
            lpTop.height = pickerHeight;
            menuTopArea.setLayoutParams(lpTop);

            LinearLayout.LayoutParams lpBottom = (LinearLayout.LayoutParams)menuBottomArea.getLayoutParams();
            lpBottom.height = noPickerHeight;
            menuBottomArea.setLayoutParams(lpBottom);
            
            bgLeft.setBackgroundResource(R.drawable.collage_tapmenu_top_left_layer);
            bgMid.setBackgroundResource(R.drawable.collage_tapmenu_top_pick_layer);
            bgRight.setBackgroundResource(R.drawable.collage_tapmenu_top_right_layer);
        } else {
            // The dp offset is added to the top spacer and subtracted from the bottom one, so
            // their total stays pickerHeight + noPickerHeight and only the split shifts.
            int offset = GraphicUtils.dipsToPixels(PICKER_BOTTOM_TOP_OFFSET_DP);
            
            LinearLayout.LayoutParams lpTop = (LinearLayout.LayoutParams)menuTopArea.getLayoutParams();
            lpTop.height = noPickerHeight+offset;
            menuTopArea.setLayoutParams(lpTop);
            
            LinearLayout.LayoutParams lpBottom = (LinearLayout.LayoutParams)menuBottomArea.getLayoutParams();
            lpBottom.height = pickerHeight-offset;
            menuBottomArea.setLayoutParams(lpBottom);

            bgLeft.setBackgroundResource(R.drawable.collage_tapmenu_bottom_left_layer);
            bgMid.setBackgroundResource(R.drawable.collage_tapmenu_bottom_pick_layer);
            bgRight.setBackgroundResource(R.drawable.collage_tapmenu_bottom_right_layer);
        }
        
        // Styling runs after the drawables are set, and again each time the direction changes.
        ResType.BG.apply(bgLeft, Option.DEFAULT, StyleGuide.FG01_01, StyleGuide.FG01_10_20);
        ResType.BG.apply(bgMid, Option.DEFAULT, StyleGuide.FG01_01, StyleGuide.FG01_10_20);
        ResType.BG.apply(bgRight, Option.DEFAULT, StyleGuide.FG01_01, StyleGuide.FG01_10_20);
    }
    
    /**
     * Camera and album are always shown; the other items are made visible only for their source:
     * new collage for PLUS_BTN; flip, reset and delete for GRID_PHOTO_EXIST; flip, cutting and
     * delete for FREE_PHOTO_EXIST. This method never hides an item.
     */
    private void adjustMenuItem() {
        takePhoto.setVisibility(View.VISIBLE);
        takeAlbum.setVisibility(View.VISIBLE);
        
        switch(menuRunFrom) {
        case PLUS_BTN:
            newCollage.setVisibility(View.VISIBLE);
            break;
        case FREE_PHOTO_NOTHING:
            break;
        case GRID_PHOTO_EXIST:
            flip.setVisibility(View.VISIBLE);
            resetPhoto.setVisibility(View.VISIBLE);
            delete.setVisibility(View.VISIBLE);
            break;
        case FREE_PHOTO_EXIST:
            flip.setVisibility(View.VISIBLE);
            cutting.setVisibility(View.VISIBLE);
            delete.setVisibility(View.VISIBLE);
            break;
        case GRID_PHOTO_NOTHING:
            break;
        }
    }
    
    /**
     * Dismissing only while showing lets the item handlers and onTouchEvent call this without
     * first checking state.
     */
    @Override
    public void dismiss() {
        if(isShowing()) {
            super.dismiss();
        }
    }
    
    /**
     * Only passes the focus change to the base Dialog.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
