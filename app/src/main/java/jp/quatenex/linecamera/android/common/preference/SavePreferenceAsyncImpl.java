/*
 * Sits in front of SavePreferenceImpl for the save location, the two GPS flags and the per-type
 * photo resolutions. Volatile fields hold the single values, and an EnumMap locked on itself holds
 * the resolutions; a null field or an absent entry means not yet read. Each setter's background
 * task writes through the impl and then broadcasts SAVE_PREFERENCE, and the location setter also
 * updates CameraBitmapSaver's directory. refresh, meant for changes made by another process,
 * reloads the single values from the file and empties the map so each type is read again.
 */
package jp.quatenex.linecamera.android.common.preference;

import android.content.Context;

import java.util.EnumMap;
import java.util.Map;

import jp.quatenex.common.android.utils.helper.HandyExecutor;
import jp.quatenex.linecamera.android.common.receiver.SettingsChangedReceiver;
import jp.quatenex.linecamera.android.common.strategy.ResolutionType;
import jp.quatenex.linecamera.android.common.util.CameraBitmapSaver;

/**
 * Each value is cached after its first read. Setters update the cache at once, save on
 * HandyExecutor and then tell the other processes. setContext must be called before the first
 * instance().
 */
public class SavePreferenceAsyncImpl implements SavePreference, Refreshable {

    static Context context;
    static SavePreferenceAsyncImpl instance;

    final SavePreferenceImpl impl;

    /**
     * volatile so that a value set or reloaded on the executor thread is seen by readers on other
     * threads.
     */
    volatile SaveLocationType saveLocationType;
    volatile Boolean takenPhotoGPSInfoSaving;
    volatile Boolean editedPhotoGPSInfoSaving;
    /**
     * EnumMap is not thread-safe, so every access below locks on the map itself.
     */
    final Map<PhotoType, ResolutionType> resolutions = new EnumMap<PhotoType, ResolutionType>(PhotoType.class);

    SavePreferenceAsyncImpl() {
        impl = new SavePreferenceImpl(context);
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static synchronized SavePreferenceAsyncImpl instance() {
        if (instance == null) {
            instance = new SavePreferenceAsyncImpl();
        }
        return instance;
    }

    @Override
    public void refresh() {
        // The reload runs on the executor, and until it does, getters keep returning the old
        // cached values.
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                saveLocationType = impl.getSaveLocationType();
                takenPhotoGPSInfoSaving = impl.isTakenPhotoGPSInfoSaving();
                editedPhotoGPSInfoSaving = impl.isEditedPhotoGPSInfoSaving();
                // The map is emptied rather than reloaded, and getPhotoResolution fills each entry
                // again on demand.
                synchronized (resolutions) {
                    resolutions.clear();
                }
            }
        });
    }

    @Override
    public void sendBroadcast() {
        SettingsChangedReceiver.sendBroadcast(context, SettingsChangedReceiver.SettingsType.SAVE_PREFERENCE);
    }

    @Override
    public SaveLocationType getSaveLocationType() {
        if (saveLocationType == null) {
            saveLocationType = impl.getSaveLocationType();
        }
        return saveLocationType;
    }

    @Override
    public void setSaveLocationType(final SaveLocationType type) {
        saveLocationType = type;
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setSaveLocationType(type);
                // The saver's directory is updated only after the new location has been written.
                CameraBitmapSaver.updateSaveDirectory();
                // The broadcast comes last, so other processes reload a file that already holds
                // the new value.
                sendBroadcast();
            }
        });
    }

    @Override
    public boolean isTakenPhotoGPSInfoSaving() {
        if (takenPhotoGPSInfoSaving == null) {
            takenPhotoGPSInfoSaving = impl.isTakenPhotoGPSInfoSaving();
        }
        return takenPhotoGPSInfoSaving;
    }

    @Override
    public void setTakePhotoGPSInfoSaving(final boolean value) {
        takenPhotoGPSInfoSaving = value;
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setTakePhotoGPSInfoSaving(value);
                sendBroadcast();
            }
        });
    }

    @Override
    public boolean isEditedPhotoGPSInfoSaving() {
        if (editedPhotoGPSInfoSaving == null) {
            editedPhotoGPSInfoSaving = impl.isEditedPhotoGPSInfoSaving();
        }
        return editedPhotoGPSInfoSaving;
    }

    @Override
    public void setEditedPhotoGPSInfoSaving(final boolean value) {
        editedPhotoGPSInfoSaving = value;
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setEditedPhotoGPSInfoSaving(value);
                sendBroadcast();
            }
        });
    }

    @Override
    public ResolutionType getPhotoResolution(PhotoType photoType) {
        synchronized (resolutions) {
            ResolutionType type = resolutions.get(photoType);
            // A missing entry is loaded from the impl and kept. The check and the put share the
            // lock, so a second caller finds the entry instead of loading it again.
            if (type == null) {
                type = impl.getPhotoResolution(photoType);
                resolutions.put(photoType, type);
            }
            return type;
        }
    }

    @Override
    public void setPhotoResolution(final PhotoType photoType, final ResolutionType type) {
        // The map is updated before the background write, so getPhotoResolution returns the new
        // type at once.
        synchronized (resolutions) {
            resolutions.put(photoType, type);
        }
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setPhotoResolution(photoType, type);
                sendBroadcast();
            }
        });
    }
}
