package jp.quatenex.linecamera.android;

import static jp.quatenex.linecamera.android.Waits.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.quatenex.linecamera.android.activity.EditActivity;
import jp.quatenex.linecamera.android.activity.param.CameraParam;
import jp.quatenex.linecamera.android.activity.param.EditParam;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.edit.model.PhotoInputType;

/** The editor opened on a photo file as the gallery opens it, and the plain one-colour photo it is opened on. */
public final class Editors {
    private Editors() {
    }

    /** A JPEG of one colour, written into the app's cache directory. */
    public static File photo(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return file;
    }

    /**
     * The editor started on the photo from the gallery for a returning user (storage allowed, the
     * filter tab's first-run intro seen), once its fragment has resumed.
     */
    public static ActivityController<EditActivity> open(File photo) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        AppPreferenceAsyncImpl.instance().setFilterIntroShown(true);
        EditParam editParam = new EditParam(new CameraParam());
        editParam.inputImageUri = Uri.fromFile(photo);
        editParam.photoInputType = PhotoInputType.LC_GALLERY;
        Intent intent = new Intent(app, EditActivity.class).putExtra("edit", editParam);
        ActivityController<EditActivity> editor = Robolectric.buildActivity(EditActivity.class, intent).setup();
        waitFor(() -> editor.get().getEditFragment() != null && editor.get().getEditFragment().isResumed());
        return editor;
    }
}
