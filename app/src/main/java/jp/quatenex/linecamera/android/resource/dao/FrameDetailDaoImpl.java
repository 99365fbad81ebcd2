/*
 * Saves brightness, hue, saturation and transparency settings for each frame name in the
 * frame_detail table, and reads them all back as a map keyed by frame_name. Writes insert a full
 * row first and, when the insert returns -1, overwrite all four values on the existing row for
 * that name. Every public method calls doLazyLoad before using getDB(); the private insert is
 * reached only through update, which has already done so.
 */
package jp.quatenex.linecamera.android.resource.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.linecamera.android.common.db.DBLazyLoadable;
import jp.quatenex.linecamera.android.edit.model.BHSTProperties;

public class FrameDetailDaoImpl extends BaseDao implements FrameDetailDao {
    
    public FrameDetailDaoImpl(DBLazyLoadable dbLazyLoadable) {
        super(dbLazyLoadable);
    }

    @Override
    public void update(String fname, BHSTProperties detail) {
        doLazyLoad();
        // The insert covers a frame with no saved settings yet; a -1 result falls through to an
        // update of the row matching fname.
        long res = insert(fname, detail);    

        if (res  == -1) {
            // The fallback writes all four properties, so the stored row always ends up holding
            // exactly the values in detail.
            ContentValues values = new ContentValues();
            values.put("brightness", detail.getBrightness());
            values.put("hue", detail.getHue());
            values.put("saturation", detail.getSaturation());
            values.put("transparency", detail.getTransparency());

            getDB().update("frame_detail", values, 
                    "frame_name= ?", new String[] {fname});
        }

    }

    private long insert(String fname, BHSTProperties detail ) {
        
        ContentValues values = new ContentValues();
        values.put("frame_name", fname);
        values.put("brightness", detail.getBrightness());
        values.put("hue", detail.getHue());
        values.put("saturation", detail.getSaturation());
        values.put("transparency", detail.getTransparency());

        return insertWithoutWarn("frame_detail", null, values);
    }


    /**
     * Each row becomes a fresh BHSTProperties whose four setters are fed from the integer columns.
     * Rows are read in _id order, so a later row with the same frame_name replaces an earlier one.
     */
    @Override
    public Map<String, BHSTProperties> getMap() {
        
        doLazyLoad();
        HandyProfiler profiler = new HandyProfiler(LOG);
        Cursor c = null;
        Map<String, BHSTProperties> ret = new HashMap<String, BHSTProperties>();

        try {            
            c = getDB().query("frame_detail", null, null, null, null, null, "_id");

            while (c.moveToNext()) {
                BHSTProperties detail = new BHSTProperties();
                String fname = c.getString(c.getColumnIndex("frame_name"));
                detail.setBrightness(c.getInt(c.getColumnIndex("brightness")));
                detail.setHue(c.getInt(c.getColumnIndex("hue")));
                detail.setSaturation(c.getInt(c.getColumnIndex("saturation")));
                detail.setTransparency(c.getInt(c.getColumnIndex("transparency")));

                ret.put(fname, detail);
            }
        } catch (Exception e) {
            LOG.warn(e);

        } finally {
            if (c != null) {
                c.close();
            }
            if (AppConfig.isDebug()) {
                profiler.tockWithDebug("FrameDetailDaoImpl.getMap");
            }
        }
        return ret;
    }

    @Override
    public void delete() {
        doLazyLoad();
        getDB().delete("frame_detail", null, null);
    }

   
}
