/*
 * Keeps edit-screen settings in memory in front of EditPreferenceImpl, through a lazily created
 * singleton. Each getter reads through to the preference file only while its cached field is unset
 * and keeps the result. Unset is null for the Boolean flags and -1 for the text size. Each setter
 * updates its cached field on the calling thread and hands the file write and a settings-changed
 * broadcast to HandyExecutor. setContext has to be called before the first instance() call,
 * because the constructor builds EditPreferenceImpl from the static context.
 */
package jp.quatenex.linecamera.android.common.preference;

import android.content.Context;

import jp.quatenex.common.android.utils.helper.HandyExecutor;
import jp.quatenex.linecamera.android.common.receiver.SettingsChangedReceiver;
import jp.quatenex.linecamera.android.edit.watermark.WatermarkType;

public class EditPreferenceAsyncImpl implements EditPreference, Refreshable {

    static EditPreferenceAsyncImpl instance;
    /**
     * Read by the constructor and by sendBroadcast; a later setContext changes the broadcast
     * context but not the context already given to impl.
     */
    static Context context;
    /**
     * Boxed Boolean so that null can mean "not loaded yet", separate from a stored false.
     */
    Boolean enableLeftStampHandle;
    Boolean enableBottomStampHandle;
    Boolean enableGNBAnimation;
    Boolean enableBottomTextStampHandle;
    Boolean enableLeftTextStampHandle;
    /**
     * -1 marks "not loaded yet"; if the stored size were -1, every call would read the file again.
     */
    float textStampInputSize = -1;
    EditPreferenceImpl impl;

    EditPreferenceAsyncImpl() {
        impl = new EditPreferenceImpl(context);
    }

    public static EditPreferenceAsyncImpl instance() {
        // The first call creates the instance with whatever context is set at that moment; later
        // calls return that same object.
        if (instance == null)  {
            instance = new EditPreferenceAsyncImpl();
        }
        return instance;
    }

    public static void setContext(Context context) {
        EditPreferenceAsyncImpl.context = context;
    }

    @Override
    public void refresh() {

        // Reloads the five Boolean flags from the file through HandyExecutor. textStampInputSize
        // is not reloaded and keeps its cached value.
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                enableLeftStampHandle = impl.getLeftStampHandleEnable();
                enableBottomStampHandle = impl.getBottomStampHandleEnable();
                enableGNBAnimation = impl.getGNBAnimationEnable();
                enableLeftTextStampHandle = impl.getLeftTextStampHandleEnable();
                enableBottomTextStampHandle = impl.getBottomTextStampHandleEnable();
            }
        });

    }

    @Override
    public void sendBroadcast() {
        // Called from each setter's task after the file write has run, so a receiver reading the
        // file afterwards finds the new value.
        SettingsChangedReceiver.sendBroadcast(context, SettingsChangedReceiver.SettingsType.DECO_PREFERENCE);

    }

    @Override
    public boolean getLeftStampHandleEnable() {

        // The first call loads the value from the file; later calls return the cached value
        // without touching storage.
        if (enableLeftStampHandle == null)  {
            enableLeftStampHandle = impl.getLeftStampHandleEnable();
        }
        return enableLeftStampHandle;
    }

    @Override
    public void setLeftStampHandleEnable(final boolean enable) {
        // The write and the broadcast go through HandyExecutor, while the cache is set below on
        // the caller's thread. A get straight after this call therefore returns the new value even
        // if the file write has not run yet.
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setLeftStampHandleEnable(enable);
                sendBroadcast();
            }
        });

        enableLeftStampHandle = enable;
    }

    @Override
    public boolean getBottomStampHandleEnable() {

        if (enableBottomStampHandle == null)  {
            enableBottomStampHandle = impl.getBottomStampHandleEnable();
        }
        return enableBottomStampHandle;
    }

    @Override
    public void setBottomStampHandleEnable(final boolean enable) {

        // Same pattern as setLeftStampHandleEnable: queued write and broadcast, then an immediate
        // cache update.
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setBottomStampHandleEnable(enable);
                sendBroadcast();
            }
        });
        enableBottomStampHandle = enable;
    }

    @Override
    public boolean getGNBAnimationEnable() {

        if (enableGNBAnimation == null) {
            enableGNBAnimation = impl.getGNBAnimationEnable();
        }
        return enableGNBAnimation;
    }

    @Override
    public void setGNBAnimationEnable(final boolean enable) {

        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setGNBAnimationEnable(enable);
                sendBroadcast();
            }
        });
        enableGNBAnimation = enable;
    }

    @Override
    public boolean getLeftTextStampHandleEnable() {
        if (enableLeftTextStampHandle  == null)  {
            enableLeftTextStampHandle = impl.getLeftTextStampHandleEnable();
        }
        return enableLeftTextStampHandle;
    }

    @Override
    public void setLeftTextStampHandleEnable(final boolean enable) {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setLeftTextStampHandleEnable(enable);
                sendBroadcast();
            }
        });
        enableLeftTextStampHandle = enable;
    }

    @Override
    public boolean getBottomTextStampHandleEnable() {

        if (enableBottomTextStampHandle == null)  {
            enableBottomTextStampHandle = impl.getBottomTextStampHandleEnable();
        }
        return enableBottomTextStampHandle;
    }

    @Override
    public void setBottomTextStampHandleEnable(final boolean enable) {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setBottomTextStampHandleEnable(enable);
                sendBroadcast();
            }
        });
        enableBottomTextStampHandle = enable;
    }

    @Override
    public float getTextStampInputSize() {
        // The -1 sentinel is replaced on the first read; the file supplies 24 when no size was
        // saved.
        if (textStampInputSize ==-1)  {
            textStampInputSize = impl.getTextStampInputSize();
        }
        return textStampInputSize;
    }

    @Override
    public void setTextStampInputSize(final float textInputSize) {
        // Same pattern as the flag setters: queued write and broadcast, then the cached size is
        // set at once.
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setTextStampInputSize(textInputSize);
                sendBroadcast();
            }
        });
        textStampInputSize = textInputSize;
    }

    @Override
    public WatermarkType getLastWatermark() {
        // Watermark values are not cached; each call reads the file.
        return impl.getLastWatermark();
    }

    @Override
    public boolean getLastWatermarkIsBlack() {
        return impl.getLastWatermarkIsBlack();
    }

    @Override
    public void setLastWatermark(WatermarkType currentWatermark, boolean isBlack) {
        // Runs on the calling thread and sends no broadcast, unlike the cached setters.
        impl.setLastWatermark(currentWatermark, isBlack);

    }
}
