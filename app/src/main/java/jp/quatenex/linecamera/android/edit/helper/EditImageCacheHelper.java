/*
 * Puts bitmaps into, and looks them up from, a memory cache tier and a file cache tier, each found
 * by ID in the shared bean container. A blank ID skips that tier, and an ID whose bean is missing
 * throws InvalidParameterException. add feeds every tier that has an ID. get tries memory first,
 * then the file tier. A file hit is copied into memory when memory has no entry for that key.
 */
package jp.quatenex.linecamera.android.edit.helper;

import android.graphics.Bitmap;

import java.security.InvalidParameterException;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.ImageFileCacher;
import jp.quatenex.common.android.image.ImageFileCacherImpl;
import jp.quatenex.common.android.image.ImageMemoryCacherImpl;
import jp.quatenex.common.android.image.MemoryCacheHandler;
import jp.quatenex.common.android.image.SafeBitmap;

public class EditImageCacheHelper {
    public static void add(String memCacherID, String fileCacherID, Bitmap bitmap, String cacheKey){
        // The raw bitmap is wrapped under the same key so the SafeBitmap overload does the work;
        // the wrapper is cleared only after both tiers have been fed.
        SafeBitmap safeBitmap = new SafeBitmap(bitmap, cacheKey);
        add(memCacherID, fileCacherID, safeBitmap, cacheKey);
        safeBitmap.clear();
    }
    
    public static void add(String memCacherID, String fileCacherID, SafeBitmap safeBitmap, String cacheKey){
        BeanContainer beanContainer = BeanContainerImpl.instance();
        try {
            safeBitmap.increase();
            if (StringUtils.isNotBlank(memCacherID)){
                // The bean is requested by interface but cast to the concrete class, so a bean of
                // another implementation fails with ClassCastException.
                ImageMemoryCacherImpl memCacher = (ImageMemoryCacherImpl)beanContainer.getBean(memCacherID, MemoryCacheHandler.class);
                if (memCacher == null) throw new InvalidParameterException("ImageMemoryCacherImpl(" + memCacherID + ") is null");
                memCacher.addSafeBitmapToCache(cacheKey, safeBitmap);
                safeBitmap.release();
            }
            if (StringUtils.isNotBlank(fileCacherID)){
                ImageFileCacherImpl fileCacher = (ImageFileCacherImpl)beanContainer.getBean(fileCacherID, ImageFileCacher.class);
                if (fileCacher == null) throw new InvalidParameterException("ImageFileCacherImpl(" + fileCacherID + ") is null");
                // The file tier takes the plain Bitmap, not the wrapper.
                fileCacher.addBitmapToCache(cacheKey, safeBitmap.getBitmap());
            }
        }finally{
            safeBitmap.release();
        }
    }
    
    public static SafeBitmap get(String memCacherID, String fileCacherID, String cacheKey){
        BeanContainer beanContainer = BeanContainerImpl.instance();
        ImageMemoryCacherImpl memCacher = null;
        SafeBitmap safeBitmap;
        // A memory hit returns at once without touching the file tier.
        if (StringUtils.isNotBlank(memCacherID)){
            memCacher = (ImageMemoryCacherImpl)beanContainer.getBean(memCacherID, MemoryCacheHandler.class);
            if (memCacher == null) throw new InvalidParameterException("ImageMemoryCacherImpl(" + memCacherID + ") is null");
            safeBitmap = memCacher.getSafeBitmapFromCache(cacheKey);
            // A hit counts only when a bitmap can be obtained from the result, so a null result or
            // an empty wrapper falls through to the file tier.
            if (SafeBitmap.getBitmapSafely(safeBitmap) != null){
                safeBitmap.release();
                return  safeBitmap;
            }
        }
        if (StringUtils.isNotBlank(fileCacherID)){
            ImageFileCacherImpl fileCacher = (ImageFileCacherImpl)beanContainer.getBean(fileCacherID, ImageFileCacher.class);
            if (fileCacher == null) throw new InvalidParameterException("ImageFileCacherImpl(" + fileCacherID + ") is null");
            safeBitmap = fileCacher.getSafeBitmapFromCache(cacheKey);
            if (SafeBitmap.getBitmapSafely(safeBitmap) != null){
                if (memCacher != null){
                    // Memory is queried again, and the file hit is stored only if it still lacks
                    // the key, so an existing entry is never replaced; with a blank memory ID this
                    // step is skipped.
                    if (memCacher.getSafeBitmapFromCache(cacheKey) == null){
                        memCacher.addSafeBitmapToCache(cacheKey, safeBitmap);
                        safeBitmap.release();
                    }
                }
                return  safeBitmap;
            }
        }
        // Null comes back when both tiers miss or both IDs are blank.
        return null;
    }

}
