// Stands in for Google Tag Manager's com.google.android.gms.tagmanager.TagManager (not served here):
// there is no Tag Manager server, so a container is always the default one the app ships as a raw
// resource, and hits are never sent.
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Loads default containers and owns the data layer. */
public class TagManager {
    private static final String TAG = "GoogleTagManager";
    private static TagManager instance;

    private final Context context;
    private final DataLayer dataLayer = new DataLayer();
    private boolean verbose;

    private TagManager(Context context) {
        this.context = context;
    }

    public static synchronized TagManager getInstance(Context context) {
        if (instance == null) {
            instance = new TagManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public void setVerboseLoggingEnabled(boolean enabled) {
        verbose = enabled;
    }

    /**
     * No saved or network container exists here, so this reads the default container from the raw
     * resource. The holder's status fails when that resource can't be read.
     */
    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        String content = null;
        try {
            content = readRaw(defaultContainerResourceId);
        } catch (Resources.NotFoundException e) {
            Log.w(TAG, "no default container " + containerId, e);
        } catch (IOException e) {
            Log.w(TAG, "can't read default container " + containerId, e);
        }
        if (verbose) {
            Log.v(TAG, "default container " + containerId + (content == null ? " not loaded" : " loaded"));
        }
        Status status = new Status(content == null ? Status.ERROR : Status.SUCCESS);
        return new PendingResult<ContainerHolder>(new ContainerHolder(new Container(containerId, content), status));
    }

    public DataLayer getDataLayer() {
        return dataLayer;
    }

    /** There is no server to send hits to, so there is nothing to dispatch. */
    public void dispatch() {
        if (verbose) {
            Log.v(TAG, "dispatch: no Tag Manager server");
        }
    }

    private String readRaw(int resId) throws IOException {
        InputStream in = context.getResources().openRawResource(resId);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
