/*
 * Styles the home screen from a stored home background. It keeps the saved background and an
 * editable preview copy, paints or samples the background image view, and takes that image's most
 * used color. From that color it picks foreground style guides and tooltip colors. Callers first
 * call setThemeSettingsPreviewMode or load so the saved background is read, then edit the preview,
 * compare it with isChanged and save it. onThemeChanged runs onBgChanged first, so
 * currentBackgroundColor is refreshed before any dark or light decision is made from it.
 */
package jp.quatenex.linecamera.android.common.home;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.common.android.utils.helper.ImageCacheHelper;
import jp.quatenex.common.android.utils.util.BitmapUtil;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.home.model.HomeBackground;
import jp.quatenex.linecamera.android.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.SkinController;
import jp.quatenex.linecamera.android.common.skin.SkinHelper;
import jp.quatenex.linecamera.android.common.skin.SkinType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.edit.helper.EditImageCacheHelper;
import jp.quatenex.linecamera.android.edit.util.SafeBitmapChecker;
import jp.quatenex.linecamera.android.home.model.MenuType;

public class HomeStyleApplier {

    /**
     * Stays null until setThemeSettingsPreviewMode or load reads it from preferences, and
     * isChanged and the non-preview paths dereference it.
     */
    private HomeBackground themeBackground;
    /**
     * One instance for the object's lifetime; setters update it in place through set, so
     * getPreviewBackground hands out this same object.
     */
    private HomeBackground previewBackground = new HomeBackground();;
    
    private Activity owner;
    private boolean isBgForPreview;
    private int currentBackgroundColor;
    
    private final View skinImage;
    private final ImageButton settingButton;
    private final View cameraTooltip;
    private final View tooltipIcon;
    private final View tooltipText;

    /**
     * ARGB hex with the alpha byte first: 0x19 is 25 of 255, about 10%, and 0x32 is 50, about 20%.
     */
    private static final int COLOR_BLACK_ALPHA_10 = Color.parseColor("#19000000"); 
    private static final int COLOR_BLACK_ALPHA_20 = Color.parseColor("#32000000"); 
    private static final int COLOR_WHITE_ALPHA_10 = Color.parseColor("#19FFFFFF"); 

    /**
     * Views are looked up once, so the activity's content view must already be set; the icon and
     * text are searched inside the tooltip only.
     */
    public HomeStyleApplier(Activity owner) {
    	this.owner = owner;
    	
		skinImage = owner.findViewById(R.id.home_image_skin);
        settingButton = (ImageButton) owner.findViewById(R.id.home_button_setting);
        cameraTooltip = owner.findViewById(R.id.home_tooltip_camera);
        tooltipIcon = cameraTooltip.findViewById(R.id.home_tooltip_icon);
        tooltipText = cameraTooltip.findViewById(R.id.home_tooltip_text);

    }
    
    /**
     * Copying the freshly read saved background into the preview makes isChanged return false
     * until the preview is edited.
     */
    public void setThemeSettingsPreviewMode(boolean isPreview) {
    	isBgForPreview = isPreview;
    	themeBackground = BasicPreferenceAsyncImpl.instance().getHomeBackground();
    	previewBackground.set(themeBackground);
    }
    
    public boolean isChanged() {
    	return !themeBackground.equals(previewBackground);
    }
    
    public void setPreviewBackground(HomeBackground background) {
        previewBackground.set(background);
    }

    public HomeBackground getPreviewBackground() {
        return previewBackground;
    }

    public HomeBackground getThemeBackground() {
        return themeBackground;
    }

    public void save() {
        BasicPreferenceAsyncImpl.instance().setHomeBackground(previewBackground);
    }
    
    /**
     * Rereads the saved background and restyles, without touching the preview copy.
     */
    public void load() {
    	themeBackground = BasicPreferenceAsyncImpl.instance().getHomeBackground();
    	onThemeChanged();
    }
    
    public void release() {
        ImageView iv = (ImageView) owner.findViewById(R.id.home_image_bg);
        ImageCacheHelper.releaseBitmapInImageView(iv);
    }
    
    public void onThemeChanged() {
    	onBgChanged();

        // Preview mode asks for the preview skin's menu type, otherwise the saved one's.
        MenuType type = SkinController.INSTANCE.getMenuType(isBgForPreview);
        settingButton.setImageResource(type.getSettingDrawableId());

        // A selected value of -1 marks the skin-provided background; it decides the skin image's
        // visibility below.
        boolean isSkinTypeBg;
        if (isBgForPreview) {
        	isSkinTypeBg = getPreviewBackground().getSelectedValue() == -1;
        } else {
        	isSkinTypeBg = getThemeBackground().getSelectedValue() == -1;
        }

        boolean isDarkBg = SkinHelper.isDarkColor(currentBackgroundColor);
        StyleGuide fgGuide;
        int bgColor;
        SkinType skinType = isBgForPreview ? SkinController.INSTANCE.getPreviewSkinType() : SkinController.INSTANCE.getSkinType();
        // Only a skin background under the LINECAMERA skin takes this branch; the settings button
        // gets the all-alpha guide while the tooltip gets WHITE.
        if (isSkinTypeBg && skinType == SkinType.LINECAMERA) {
            // skin bg always white.
            ResType.IMAGE.apply(settingButton, Option.DEEPCOPY, StyleGuide.SIMPLE_ALL_ALPHA);
            fgGuide = StyleGuide.WHITE;
            if (isDarkBg) {
                bgColor = COLOR_WHITE_ALPHA_10;
            } else {
                bgColor = COLOR_BLACK_ALPHA_20;
            }
        } else {
        	if (isBgForPreview) {
        		// The theme id is switched to the preview skin only around the style lookup and
        		// apply, then reset to 0, so the settings button is tinted with preview colors
        		// without leaving the preview theme active.
        		SkinController.INSTANCE.setThemeId(SkinController.INSTANCE.getPreviewSkinType().themeId);
        		
        		if (getPreviewBackground().getSelectedValue() == -1) {
        			fgGuide = StyleGuide.FG02_02_80;
        		} else {
        			fgGuide = SkinHelper.getFgStyleGuideFromPreview(currentBackgroundColor);
        		}
        		ResType.IMAGE.apply(settingButton, Option.DEEPCOPY, fgGuide);
        		SkinController.INSTANCE.setThemeId(0);
        	} else {
        		if (getThemeBackground().getSelectedValue() == -1) {
        			fgGuide = StyleGuide.FG02_02_80;
        		} else {
        			fgGuide = SkinHelper.getFgStyleGuide(currentBackgroundColor);
        		}
        		ResType.IMAGE.apply(settingButton, Option.DEEPCOPY, fgGuide);
        	}
            
            // Example: a dark background gets a 10% white tooltip backing, a light one a 10% black
            // backing, while the LINECAMERA skin branch above uses 20% black.
            if (isDarkBg) {
                bgColor = COLOR_WHITE_ALPHA_10;
            } else {
                bgColor = COLOR_BLACK_ALPHA_10;
            }
        }
        // Icon and text share one guide so the tooltip reads as a single style.
        ResType.IMAGE.apply(tooltipIcon, Option.DEEPCOPY, fgGuide);
        ResType.TEXT.apply(tooltipText, Option.DEEPCOPY, fgGuide);
        cameraTooltip.setBackgroundColor(bgColor);
 
        skinImage.setVisibility(isSkinTypeBg ? View.VISIBLE : View.GONE);
    }
    
    public int getCurrentBGColor() {
        return currentBackgroundColor;
    }
    
    private void onBgChanged() {
        ImageView iv = (ImageView) owner.findViewById(R.id.home_image_bg);
        // In preview the image is not replaced; the color is sampled from whatever drawable the
        // view already shows, and if no bitmap comes back the previous color is kept.
        if (isBgForPreview) {
        	// currently in preview
        	iv.invalidate();
        	Bitmap bgBitmap = BitmapUtil.drawableToBitmap(iv.getDrawable());
        	if (bgBitmap != null) {
        		currentBackgroundColor = BitmapUtil.getMostUsedColor(bgBitmap);
        	}
        	
        } else if (getThemeBackground().getSelectedValue() == -1) {
            // Clearing the image lets the solid background color set below show through.
            iv.setImageBitmap(null);
            boolean iconSkinBG = SkinController.INSTANCE.getMenuType(false) == MenuType.ICON;
            if (iconSkinBG) {
                currentBackgroundColor = SkinType.LINECAMERA_BG;
            } else {
                currentBackgroundColor = SkinHelper.getColorFromAttr(R.attr.color_bg01_01);
            }
            iv.setBackgroundColor(currentBackgroundColor);
            
        } else {
            // The saved background image is looked up through the memory cache and the file cache
            // under these keys.
            final SafeBitmap bgBitmap = EditImageCacheHelper.get("bigImageMemoryCacher", "genericResourceImageFileCacher", "skinHomeBgSavedBitmapURI");
            if (SafeBitmapChecker.getBitmapSafely(bgBitmap) != null) {
                ImageCacheHelper.setSafeBtimapInImageView(bgBitmap, iv);
                currentBackgroundColor = BitmapUtil.getMostUsedColor(bgBitmap.getBitmap());
            } else {
                // The fallback color is set at once so styling can continue; if the background
                // task later finds the bitmap, it updates the image and the color, but
                // onThemeChanged is not rerun, so the foreground styles stay on the fallback.
                currentBackgroundColor = SkinHelper.getColorFromAttr(R.attr.color_bg01_01);
                HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
                    
                    // This field shadows the outer local so the worker step can hand its result to
                    // onResult.
                    SafeBitmap bgBitmap;
                    
                    @Override
                    public boolean executeExceptionSafely() throws Exception {
                        bgBitmap = EditImageCacheHelper.get("bigImageMemoryCacher", "genericResourceImageFileCacher", "skinHomeBgSavedBitmapURI");
                        return true;
                    }

                    @Override
                    public void onResult(boolean result, Exception exception) {
                        // The same null check as the synchronous path, so a failed or empty load
                        // leaves the fallback color in place.
                        if (SafeBitmapChecker.getBitmapSafely(bgBitmap) != null) {
                            ImageCacheHelper.setSafeBtimapInImageView(bgBitmap, iv);
                            currentBackgroundColor = BitmapUtil.getMostUsedColor(bgBitmap.getBitmap());
                        }
                    }
                });
                task.executeOnMultiThreaded();
            }
        }
    }
}
