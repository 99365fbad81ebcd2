/*
 * Tests background work through the editor's save, PhotoBitmapOperatorImpl.saveEditedAsync, and
 * through a bare HandyAsyncTaskEx. The saveEdited helpers pass a listener that reports the photo
 * as changed and edited. It packs what the listener hears into an array, then alternately sleeps
 * and drains the main looper until the callback fires. Tests cover a successful save, a null
 * bitmap, a caller's path that cannot be written, and an OutOfMemoryError thrown inside a command.
 */
package jp.quatenex.common.android.utils.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import jp.quatenex.common.android.utils.exception.OutOfMemoryException;
import jp.quatenex.linecamera.android.common.exception.SaveException;
import jp.quatenex.linecamera.android.common.util.PhotoBitmapOperatorImpl;
import jp.quatenex.linecamera.android.common.util.PhotoSaveEventListener;
import jp.quatenex.linecamera.android.shooting.model.ExifInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Background work: the editor's save (PhotoBitmapOperatorImpl.saveEditedAsync) runs as a HandyAsyncCommandEx on
 * ThreadingPolicy.SAVE_IO_EXECUTOR and its result or exception comes to onResult on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class HandyAsyncTaskExTest {

    /** What the save listener heard: the exception (or null) and whether it was told on the main thread. */
    private static Object[] saveEdited(Bitmap bitmap) throws Exception {
        // Builds an operator with false; the unwritable-path test builds its own with true and a
        // caller URI.
        return saveEdited(new PhotoBitmapOperatorImpl(RuntimeEnvironment.getApplication(), false), bitmap);
    }

    private static Object[] saveEdited(PhotoBitmapOperatorImpl operator, Bitmap bitmap) throws Exception {
        // Carries the listener's answer from the main-thread callback to the polling loop.
        final AtomicReference<Object[]> heard = new AtomicReference<Object[]>();
        operator.saveEditedAsync(bitmap,
                new PhotoSaveEventListener() {
                    public boolean isChanged() {
                        return true;
                    }

                    public boolean isEdited() {
                        return true;
                    }

                    public void onPhotoSaveComplete(SaveException exception, int width, int height) {
                        // Index 0 holds the exception or null, index 1 whether the callback ran on
                        // the main looper, and index 2 the reported width.
                        heard.set(new Object[] { exception, Looper.myLooper() == Looper.getMainLooper(), width });
                    }
                }, new ExifInfo(), false);
        // Up to 3000 rounds of 10 ms, about 30 s.
        for (int i = 0; i < 3000 && heard.get() == null; i++) {
            Thread.sleep(10);
            // The result is posted to the main looper, which runs it only when idled here.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A missing answer fails the test instead of returning null.
        assertNotNull("no result", heard.get());
        return heard.get();
    }

    @Test
    public void editorSaveRunsInBackgroundAndReportsOnMainThread() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A 40×30 bitmap; the listener should report its width, 40.
        Object[] heard = saveEdited(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));

        assertNull(heard[0]);
        assertEquals(true, heard[1]);
        assertEquals(40, heard[2]);
        // The save wrote tmp_combined_photo in the app's files directory.
        assertTrue(app.getFileStreamPath("tmp_combined_photo").length() > 0);
    }

    @Test
    public void exceptionInTheCommandReachesOnResult() throws Exception {
        // No bitmap and no earlier save: the command's save throws.
        Object[] heard = saveEdited(null);

        // The exception from the command must still reach the listener on the main thread.
        assertNotNull(heard[0]);
        assertEquals(true, heard[1]);
    }

    @Test
    public void aCallersPathThatCannotBeWrittenIsReportedNotSaved() throws Exception {
        // The calling app's path lies under a plain file: neither the copy nor the re-encode can write it.
        File notADirectory = new File(RuntimeEnvironment.getApplication().getCacheDir(), "not_a_directory");
        // A plain file, so any path beneath it cannot be created as a directory.
        notADirectory.createNewFile();
        PhotoBitmapOperatorImpl operator = new PhotoBitmapOperatorImpl(RuntimeEnvironment.getApplication(), true);
        operator.setImageCaptureUriFromExternalApp(Uri.fromFile(new File(notADirectory, "answer.jpg")));

        // The failed write comes back as a non-null SaveException.
        assertNotNull(saveEdited(operator, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888))[0]);
    }

    @Test
    public void outOfMemoryErrorIsWrapped() throws Exception {
        final AtomicReference<Exception> result = new AtomicReference<Exception>();
        // The command throws an Error, not an Exception, to check that errors also reach onResult.
        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() {
                throw new OutOfMemoryError("big");
            }

            @Override
            public void onResult(boolean ok, Exception exception) {
                result.set(exception);
            }
        }).executeOnExecutor(ThreadingPolicy.SIMPLE_IO_EXECUTOR);
        // Same polling as saveEdited: sleep, then drain the main looper, for up to about 30 s.
        for (int i = 0; i < 3000 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The OutOfMemoryError arrives in onResult wrapped as an OutOfMemoryException.
        assertTrue(result.get() instanceof OutOfMemoryException);
    }
}
