/*
 * Works out where a camera preview sits on screen for each of three layout constants and for the
 * 9:16, 3:4 and 1:1 ratios. Each constant overrides four methods. Two give the surface rect and
 * its visible part in screen coordinates, the third turns those two into a crop window relative to
 * the surface, and the fourth tells whether a view at a given position gets a transparent
 * background. A caller computes the surface and visible rects first and passes both, built for the
 * same constant and ratios, into calcRelativeCropRect. The static centerCrop and fitCenter helpers
 * do the ratio scaling, nothing is stored between calls, and each call builds new rects.
 */
package jp.quatenex.linecamera.android.shooting.controller;

import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.VisibleForTesting;

import jp.quatenex.linecamera.android.shooting.controller.SkinSelectorForGlow.ViewPosition;
import jp.quatenex.linecamera.android.shooting.model.AspectRatioType;

/**
 * Each constant maps the chosen aspect ratio and the camera's native ratio to three rectangles:
 * the surface the preview is drawn on and the visible part of it, both in screen coordinates, plus
 * the crop window in the surface's own coordinates. Any userAspectRatioType not handled by a
 * switch leaves the result null.
 */
public enum MenuLayoutType {

    /**
     * Here 3:4 and 1:1 rects are pushed down by topMenuHeight, while 9:16 uses the whole screen
     * height.
     */
    TOP_BOTTOM {
        @Override
        public RectF calcRelativeCropRect(	AspectRatioType userAspectRatioType,
                                            AspectRatioType cameraAspectRatioType, int screenWidth, int screenHeight,
                                            Rect globalSurfaceRect, Rect globalVisibleSurfaceRect, int topMenuHeight) {
            RectF rect = null;
            // Switching on a null userAspectRatioType throws NullPointerException, as Java does
            // for any enum switch; the same holds for every switch in this enum.
            switch (userAspectRatioType) {
                case NINE_TO_SIXTEEN:
                    if (cameraAspectRatioType == AspectRatioType.NINE_TO_SIXTEEN) {
                        // With a 9:16 camera the surface is centerCrop(9,16) of the screen and the
                        // visible rect is the full screen, so the crop is the visible size at the
                        // surface origin; on 1080x1920 both are (0,0,1080,1920).
                        rect = new RectF(0, 0, globalVisibleSurfaceRect.width(), globalVisibleSurfaceRect.height());

                    } else {
                        rect = new RectF();
                        // This is the horizontal overflow of the surface past the visible area.
                        // With the 1440-wide surface above and 1080 visible, left=180 and
                        // right=1260.
                        rect.left = (globalSurfaceRect.width() - globalVisibleSurfaceRect.width()) / 2;
                        rect.top = 0;
                        rect.right = rect.left + globalVisibleSurfaceRect.width();
                        // The crop takes the surface height, not the visible height; on 1080x1920
                        // both are 1920.
                        rect.bottom = globalSurfaceRect.height();
                    }
                    break;

                case THREE_TO_FOUR:
                    // For 3:4 the surface and visible rects are the same (0,top,w,w*4/3+top), so
                    // this crop covers the whole surface.
                    rect = new RectF(0, 0, globalVisibleSurfaceRect.width(), globalVisibleSurfaceRect.height());
                    break;

                case ONE_TO_ONE:
                    rect = new RectF();
                    rect.left = 0;
                    // Here the crop offset is the vertical gap between surface and visible
                    // heights, (1440-1080)/2=180, and the square's side is screenWidth.
                    rect.top = (globalSurfaceRect.height() - globalVisibleSurfaceRect.height()) / 2;;
                    // The visible square's width is screenWidth, so the crop spans the full
                    // surface width.
                    rect.right = screenWidth;
                    rect.bottom = rect.top + screenWidth;
                    break;
            }
            return rect;
        }

        @Override
        public Rect calcGlobalSurfaceRect(	AspectRatioType userAspectRatioType,
                                            AspectRatioType cameraAspectRatioType, int screenWidth, int screenHeight,
                                            int topMenuHeight) {
            Rect rect = null;
            switch (userAspectRatioType) {
                case NINE_TO_SIXTEEN:
                    if (cameraAspectRatioType == AspectRatioType.NINE_TO_SIXTEEN) {
                        // On a screen taller than 9:16 this overflows sideways, as the centerCrop
                        // example shows; on exactly 1080x1920 it is (0,0,1080,1920).
                        rect = centerCrop(9, 16, screenWidth, screenHeight);
                    } else {
                        // A 3:4 feed stretched over the 9:16 area. For 1080x1920 the inner call
                        // gives (0,0,1080,1920) and this one gives (-180,0,1260,1920), so the
                        // surface overflows both screen edges.
                        rect = centerCrop(3, 4, centerCrop(9, 16, screenWidth, screenHeight));
                    }
                    break;
                case THREE_TO_FOUR:
                case ONE_TO_ONE:
                    // Multiplying before dividing keeps integer precision. For width 1080 and menu
                    // 150 this is (0,150,1080,1590).
                    rect = new Rect(0, topMenuHeight, screenWidth, screenWidth * 4 / 3 + topMenuHeight);
                    break;
            }
            return rect;
        }

        @Override
        public Rect calcGlobalVisibleSurfaceRect(	AspectRatioType userAspectRatioType,
                                                    AspectRatioType cameraAspectRatioType, int screenWidth,
                                                    int screenHeight, int topMenuHeight) {
            Rect rect = null;
            switch (userAspectRatioType) {
                case NINE_TO_SIXTEEN:
                    // For 9:16 the visible area is the whole screen, menus included.
                    rect = new Rect(0, 0, screenWidth, screenHeight);
                    break;

                case THREE_TO_FOUR:
                    rect = new Rect(0, topMenuHeight, screenWidth,
                                    screenWidth * 4 / 3 + topMenuHeight);
                    break;

                case ONE_TO_ONE:
                    // This centers the square inside the 3:4 band. For width 1080:
                    // margin=(1440-1080)/2=180, so the rect is (150+180, 1080 wide) =
                    // (0,330,1080,1410).
                    int margin = (screenWidth * 4 / 3 - screenWidth) / 2;
                    rect = new Rect(0, topMenuHeight + margin, screenWidth, topMenuHeight + margin
                                    + screenWidth);
                    break;
            }
            return rect;
        }

        @Override
        public boolean isBgTransparent(	AspectRatioType userAspectRatioType,
                                        ViewPosition viewPosition) {

            // Only 9:16 gives true here; viewPosition is not read at all.
            boolean b = false;
            switch (userAspectRatioType) {
                case NINE_TO_SIXTEEN:
                    b = true;
                    break;

                case THREE_TO_FOUR:
                    break;

                case ONE_TO_ONE:
                    break;
            }
            return b;
        }

    },

    /**
     * Here 3:4 rects start at y=0, and only the 1:1 visible square is moved down by topMenuHeight.
     */
    BOTTOM {

        @Override
        public RectF calcRelativeCropRect(	AspectRatioType userAspectRatioType,
                                            AspectRatioType cameraAspectRatioType, int screenWidth, int screenHeight,
                                            Rect globalSurfaceRect, Rect globalVisibleSurfaceRect, int topMenuHeight) {

            RectF rect = null;
            switch (userAspectRatioType) {
                case NINE_TO_SIXTEEN:
                    if (cameraAspectRatioType == AspectRatioType.NINE_TO_SIXTEEN) {
                        // Unlike TOP_BOTTOM, this crop uses the surface's own size. On 1080x2160
                        // the surface is 1215 wide, so the crop is 1215x2160 rather than the
                        // 1080-wide visible rect.
                        rect = new RectF(0, 0, globalSurfaceRect.width(), globalSurfaceRect.height());

                    } else {
                        rect = new RectF();
                        rect.left = (globalSurfaceRect.width() - globalVisibleSurfaceRect.width()) / 2;
                        rect.top = 0;
                        rect.right = rect.left + globalVisibleSurfaceRect.width();
                        rect.bottom = globalSurfaceRect.height();
                    }
                    break;

                case THREE_TO_FOUR:
                    // For 3:4 the surface and visible rects are both (0,0,w,w*4/3), so the crop is
                    // the whole surface.
                    rect = new RectF(0, 0, globalVisibleSurfaceRect.width(), globalVisibleSurfaceRect.height());
                    break;

                case ONE_TO_ONE:
                    rect = new RectF();
                    rect.left = 0;
                    // Both rects start at y=0 here, except the 1:1 visible rect, which starts at
                    // topMenuHeight. So that offset becomes the crop's top.
                    rect.top = topMenuHeight;
                    rect.right = screenWidth;
                    // For width 1080 and menu 150 this gives (0,150,1080,1230), inside the
                    // 1440-tall surface.
                    rect.bottom = rect.top + screenWidth;
                    break;
            }
            return rect;
        }

        @Override
        public Rect calcGlobalSurfaceRect(	AspectRatioType userAspectRatioType,
                                            AspectRatioType cameraAspectRatioType, int screenWidth, int screenHeight,
                                            int topMenuHeight) {
            Rect rect = null;
            switch (userAspectRatioType) {
                case NINE_TO_SIXTEEN:
                    if (cameraAspectRatioType == AspectRatioType.NINE_TO_SIXTEEN) {
                        rect = centerCrop(9, 16, screenWidth, screenHeight);
                    } else {
                        rect = centerCrop(3, 4, centerCrop(9, 16, screenWidth, screenHeight));
                    }
                    break;
                case THREE_TO_FOUR:
                    // The 3:4 and 1:1 cases share one surface anchored at the top of the screen;
                    // width 1080 gives (0,0,1080,1440).
                    rect = new Rect(0, 0, screenWidth, screenWidth * 4 / 3);
                    break;
                case ONE_TO_ONE:
                    rect = new Rect(0, 0, screenWidth, screenWidth * 4 / 3);
                    break;
            }
            return rect;
        }

        @Override
        public Rect calcGlobalVisibleSurfaceRect(	AspectRatioType userAspectRatioType,
                                                    AspectRatioType cameraAspectRatioType, int screenWidth,
                                                    int screenHeight, int topMenuHeight) {
            Rect rect = null;
            switch (userAspectRatioType) {
                case NINE_TO_SIXTEEN:
                    rect = new Rect(0, 0, screenWidth, screenHeight);
                    break;

                case THREE_TO_FOUR:
                    rect = new Rect(0, 0, screenWidth, screenWidth * 4 / 3);
                    break;

                case ONE_TO_ONE:
                    // The square starts right under the top menu and is screenWidth on each side.
                    rect = new Rect(0, topMenuHeight, screenWidth, topMenuHeight + screenWidth);
                    break;
            }
            return rect;
        }

        @Override
        public boolean isBgTransparent(	AspectRatioType userAspectRatioType,
                                        ViewPosition viewPosition) {

            // The default is true. For 3:4 only TOP_MENU keeps it, and every other position or
            // ratio clears it.
            boolean b = true;
            switch (userAspectRatioType) {
                case NINE_TO_SIXTEEN:
                    break;

                case THREE_TO_FOUR:
                    if (viewPosition == ViewPosition.TOP_MENU) {
                        break;
                    }

                    // Both this branch and the line after it set false, so only TOP_MENU keeps
                    // true for 3:4.
                    if (viewPosition == ViewPosition.BOTTOM_MENU) {
                        b = false;
                        break;
                    }

                    b = false;
                    break;

                case ONE_TO_ONE:
                    b = false;
                    break;

                // Any ratio outside the three listed also ends false.
                default:
                    b = false;
            }

            return b;
        }

    },

    /**
     * topMenuHeight is read by no method of this constant. 9:16 is letterboxed inside the screen,
     * 3:4 covers the screen, and 1:1 is the top square of a 3:4 surface.
     */
    NONE {

        @Override
        public RectF calcRelativeCropRect(	AspectRatioType userAspectRatioType,
                                            AspectRatioType cameraAspectRatioType, int screenWidth, int screenHeight,
                                            Rect globalSurfaceRect, Rect globalVisibleSurfaceRect, int topMenuHeight) {

            RectF rect = null;
            switch (userAspectRatioType) {
                case NINE_TO_SIXTEEN:
                    if (cameraAspectRatioType == AspectRatioType.NINE_TO_SIXTEEN) {
                        // With a 9:16 camera the surface and visible rects are the same
                        // fitCenter(9,16) rect, so the crop is the whole surface at its origin.
                        rect = new RectF(0, 0, globalVisibleSurfaceRect.width(), globalVisibleSurfaceRect.height());

                    } else {
                        rect = new RectF();
                        rect.left = (globalSurfaceRect.width() - globalVisibleSurfaceRect.width()) / 2;
                        rect.top = 0;
                        rect.right = rect.left + globalVisibleSurfaceRect.width();
                        // Unlike the other two constants, the bottom comes from the visible
                        // height. On 1080x1920 the surface is (-180,0,1260,1920) and the visible
                        // rect is (0,0,1080,1920), giving (180,0,1260,1920).
                        rect.bottom = rect.top + globalVisibleSurfaceRect.height();
                    }
                    break;

                case THREE_TO_FOUR:
                    rect = new RectF();
                    // The crop window is centered horizontally on the surface and is as tall as
                    // the visible rect.
                    rect.left = (globalSurfaceRect.width() - globalVisibleSurfaceRect.width()) / 2;
                    rect.top = 0;
                    rect.right = rect.left + globalVisibleSurfaceRect.width();
                    // On 1080x1920 the surface is (-180,0,1260,1920) and the visible rect is the
                    // full screen, so the crop is (180,0,1260,1920).
                    rect.bottom = rect.top + globalVisibleSurfaceRect.height();
                    break;

                case ONE_TO_ONE:
                    // This is a square of the visible width at the surface origin.
                    rect = new RectF(0, 0, globalVisibleSurfaceRect.width(),
                                     globalVisibleSurfaceRect.width());
                    break;
            }
            return rect;
        }

        @Override
        public Rect calcGlobalSurfaceRect(	AspectRatioType userAspectRatioType,
                                            AspectRatioType cameraAspectRatioType, int screenWidth, int screenHeight,
                                            int topMenuHeight) {
            Rect rect = null;
            switch (userAspectRatioType) {
                case NINE_TO_SIXTEEN:
                    // When the camera is 9:16 the surface is fitted inside the screen. Otherwise a
                    // 3:4 surface covers the whole screen.
                    rect = cameraAspectRatioType == AspectRatioType.NINE_TO_SIXTEEN ? fitCenter(9, 16,
                                                        screenWidth, screenHeight) : centerCrop(3, 4, screenWidth, screenHeight);
                    break;
                case THREE_TO_FOUR:
                    // On 1080x1920 this gives (-180,0,1260,1920), overflowing both sides.
                    rect = centerCrop(3, 4, screenWidth, screenHeight);
                    break;
                case ONE_TO_ONE:
                    rect = new Rect(0, 0, screenWidth, screenWidth * 4 / 3);
                    break;
            }
            return rect;
        }

        @Override
        public Rect calcGlobalVisibleSurfaceRect(	AspectRatioType userAspectRatioType,
                                                    AspectRatioType cameraAspectRatioType, int screenWidth,
                                                    int screenHeight, int topMenuHeight) {
            Rect rect = null;
            switch (userAspectRatioType) {
                case NINE_TO_SIXTEEN:
                    // When the camera is also 9:16 this matches the surface exactly, so the crop
                    // has no offset.
                    rect = fitCenter(9, 16, screenWidth, screenHeight);
                    break;

                case THREE_TO_FOUR:
                    rect = new Rect(0, 0, screenWidth, screenHeight);
                    break;

                case ONE_TO_ONE:
                    // This is the top square of the (0,0,w,w*4/3) surface; on width 1080 it is
                    // (0,0,1080,1080) of a 1440-tall surface.
                    rect = new Rect(0, 0, screenWidth, screenWidth);
                    break;
            }
            return rect;
        }

        @Override
        public boolean isBgTransparent(	AspectRatioType userAspectRatioType,
                                        ViewPosition viewPosition) {

            // The background is transparent for the top menu, or for any ratio other than 1:1.
            return (viewPosition == ViewPosition.TOP_MENU)
                   || (userAspectRatioType != AspectRatioType.ONE_TO_ONE);
        }

    };
    /**
     * This scales src to cover dst, keeping its ratio, and centers it. The result can have
     * negative left or top and extend past dst. For 9:16 on 1080x2160: scaledWidth=2160*9/16=1215,
     * left=-135/2=-67 (truncated toward zero), right=1148.
     */
    @VisibleForTesting
    static Rect centerCrop(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        // The 1f factor forces float division; plain int 9/16 would be 0.
        float srcAspectRatio = 1f * srcWidth / srcHeight;
        float dstAspectRatio = 1f * dstWidth / dstHeight;

        Rect rect = new Rect();
        // A wider source is matched on height and overflows sideways; otherwise it is matched on
        // width and overflows vertically. Equal ratios take the else branch and fit exactly with
        // top=0.
        if (srcAspectRatio > dstAspectRatio) {
            int scaledWidth = (int) (1f * dstHeight * srcWidth / srcHeight);
            // Unary minus binds before the division, so the negative odd difference truncates
            // toward zero.
            rect.left = -(scaledWidth - dstWidth) / 2;
            rect.top = 0;
            rect.right = rect.left + scaledWidth;
            rect.bottom = dstHeight;

        } else {
            // Example for this branch: 9:16 on 1080x1800 gives scaledHeight=1920 and
            // top=-(120)/2=-60, so the rect is (0,-60,1080,1860).
            int scaledHeight = (int) (1f * dstWidth * srcHeight / srcWidth);
            rect.left = 0;
            rect.top = -(scaledHeight - dstHeight) / 2;
            rect.right = dstWidth;
            rect.bottom = rect.top + scaledHeight;
        }
        return rect;

    }

    /**
     * This works like the int version, but it takes its offset from dstRect. In the wider-source
     * branch the result keeps dstRect.top.
     */
    @VisibleForTesting
    static Rect centerCrop(int srcWidth, int srcHeight, Rect dstRect) {
        float srcAspectRatio = 1f * srcWidth / srcHeight;
        float dstAspectRatio = 1f * dstRect.width() / dstRect.height();

        Rect rect = new Rect();
        if (srcAspectRatio > dstAspectRatio) {
            int scaledWidth = (int) (1f * dstRect.height() * srcWidth / srcHeight);
            // The overflow is spread evenly around dstRect.left, so the result stays centered on
            // dstRect wherever it sits.
            rect.left = dstRect.left - (scaledWidth - dstRect.width()) / 2;
            rect.top = dstRect.top;
            rect.right = rect.left + scaledWidth;
            rect.bottom = rect.top + dstRect.height();

        } else {
            // Example: 9:16 on (0,150,1080,1590) has ratio 0.5625<0.75, so scaledHeight=1920,
            // top=150-480/2=-90 and bottom=1830.
            int scaledHeight = (int) (1f * dstRect.width() * srcHeight / srcWidth);
            rect.left = dstRect.left;
            rect.top = dstRect.top - (scaledHeight - dstRect.height()) / 2;
            rect.right = rect.left + dstRect.width();
            rect.bottom = rect.top + scaledHeight;
        }
        return rect;
    }

    /**
     * This scales src to fit inside dst and centers it. For 9:16 on 1080x2160: scaledHeight=1920,
     * top=120. On 1080x1800: scaledWidth=1012 (1012.5 truncated), left=34, right=1046.
     */
    @VisibleForTesting
    static Rect fitCenter(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        float srcAspectRatio = 1f * srcWidth / srcHeight;
        float dstAspectRatio = 1f * dstWidth / dstHeight;

        Rect rect = new Rect();
        // A wider source is matched on width, with bands above and below; otherwise it is matched
        // on height, with bands at the sides. In that case scaledWidth is at most dstWidth, so
        // left is zero or positive. Equal ratios take the else branch with left=0.
        if (srcAspectRatio > dstAspectRatio) {
            int scaledHeight = (int) (1f * dstWidth * srcHeight / srcWidth);
            rect.left = 0;
            rect.top = (dstHeight - scaledHeight) / 2;
            rect.right = dstWidth;
            rect.bottom = rect.top + scaledHeight;

        } else {
            int scaledWidth = (int) (1f * dstHeight * srcWidth / srcHeight);
            rect.left = -(scaledWidth - dstWidth) / 2;
            rect.top = 0;
            rect.right = rect.left + scaledWidth;
            rect.bottom = dstHeight;
        }
        return rect;
    }

    /**
     * Same math as the int fitCenter, using dstRect's width and height. Unlike the Rect
     * centerCrop, dstRect.left and top are never added, so the result is relative to dstRect's own
     * origin. Example: 9:16 in (0,150,1080,1590) gives scaledWidth=810, left=135 and the rect
     * (135,0,945,1440).
     */
    @VisibleForTesting
    static Rect fitCenter(int srcWidth, int srcHeight, Rect dstRect) {
        float srcAspectRatio = 1f * srcWidth / srcHeight;
        float dstAspectRatio = 1f * dstRect.width() / dstRect.height();

        Rect rect = new Rect();
        if (srcAspectRatio > dstAspectRatio) {
            int scaledHeight = (int) (1f * dstRect.width() * srcHeight / srcWidth);
            rect.left = 0;
            rect.top = (dstRect.height() - scaledHeight) / 2;
            rect.right = dstRect.width();
            rect.bottom = rect.top + scaledHeight;

        } else {
            int scaledWidth = (int) (1f * dstRect.height() * srcWidth / srcHeight);
            rect.left = -(scaledWidth - dstRect.width()) / 2;
            rect.top = 0;
            rect.right = rect.left + scaledWidth;
            rect.bottom = dstRect.height();
        }
        return rect;
    }

    /**
     * Only TOP_BOTTOM counts as normal.
     */
    boolean isNormal() {
        return equals(TOP_BOTTOM);
    }

    /**
     * TOP_BOTTOM ignores viewPosition; BOTTOM reads it only for 3:4, and NONE reads it for every
     * ratio.
     */
    public abstract boolean isBgTransparent(AspectRatioType aspectRatioType, ViewPosition viewPosition);

    /**
     * The result is in screen coordinates and can extend past the screen, with negative left or
     * top. cameraAspectRatioType only matters when the user ratio is 9:16, and only TOP_BOTTOM
     * reads topMenuHeight.
     */
    public abstract Rect calcGlobalSurfaceRect(AspectRatioType userAspectRatioType,
            AspectRatioType cameraAspectRatioType, int screenWidth, int screenHeight, int topMenuHeight);

    /**
     * No override reads cameraAspectRatioType. topMenuHeight shifts the 3:4 and 1:1 rects in
     * TOP_BOTTOM and the 1:1 rect in BOTTOM.
     */
    public abstract Rect calcGlobalVisibleSurfaceRect(AspectRatioType userAspectRatioType,
            AspectRatioType cameraAspectRatioType, int screenWidth, int screenHeight, int topMenuHeight);

    /**
     * Expects the two rects the methods above return for the same constant and ratios. No override
     * reads screenHeight, and the result is measured from the surface's top-left corner, not the
     * screen's.
     */
    public abstract RectF calcRelativeCropRect(AspectRatioType userAspectRatioType,
            AspectRatioType cameraAspectRatioType, int screenWidth, int screenHeight, Rect globalSurfaceRect,
            Rect globalVisibleSurfaceRect, int topMenuHeight);
}
