/*
 * Wraps a save failure in an unchecked exception that carries a failure Type and an optional
 * cause, and resolves its message from a string resource only when getMessage is called. Callers
 * either create one from a Type, wrap another exception (copying type and cause when that
 * exception is already a SaveException), or use build to turn a success flag plus exception into
 * null or a SaveException. getMessage gets the context from CameraApplication and appends
 * diagnostic details to the generic save-failure text.
 */
package jp.quatenex.linecamera.android.common.exception;

import android.content.Context;

import jp.quatenex.common.android.utils.exception.OutOfMemoryException;
import jp.quatenex.linecamera.android.CameraApplication;
import jp.quatenex.linecamera.android.R;

public class SaveException extends RuntimeException {
    /**
     * Kept apart from Throwable's own cause: no constructor here passes it to super, so getCause()
     * does not return it, and only getMessage reads it.
     */
    public Exception cause;

    /**
     * Maps each failure kind to the string resource shown to the user; several constants share
     * gallery_failed_to_save, and getMessage tells them apart by appending the ordinal.
     */
    public enum Type {
        UNKNOWN(R.string.gallery_failed_to_save),
        CANNOT_LOAD_IMAGE(R.string.gallery_failed_to_save),
        FILTER_FAIL_ON_PAUSE(R.string.failed_to_build_photo_on_pause),
        OUT_OF_MEMORY(R.string.exception_out_of_memory),
        CANNOT_FOUND_STORAGE(R.string.external_memory_error),
        STORAGE_MAX(R.string.exception_insufficient_camera_storage),
        CANNOT_BUILD_IMAGE(R.string.gallery_failed_to_save),
        JPEG_BUILD_FAIL(R.string.gallery_failed_to_save),
        TAKE_FAIL(R.string.failed_to_take_a_photo),
        ;

        private final int resId;
        private Type(int resId) {
            this.resId = resId;
        }
    }

    /**
     * Stays UNKNOWN for the no-arg constructor and when a non-SaveException is wrapped.
     */
    public Type type = Type.UNKNOWN;

    public SaveException() {
    }

    public SaveException(Exception e) {
        if (e instanceof SaveException) {
            SaveException saveException = (SaveException)e;
            this.type = saveException.type;
            this.cause = saveException.cause;
        } else {
            this.cause = e;
        }
    }

    public SaveException(Type type) {
        this.type = type;
    }

    @Override
    public String getMessage() {
        Context context = CameraApplication.getContext();

        String message =context.getResources().getString(type.resId);

        // For CANNOT_LOAD_IMAGE (ordinal 1) wrapping an IOException the message becomes the
        // resource text, a newline, then "(1, IOException)"; with no cause it is "text (1)".
        if (type.resId == R.string.gallery_failed_to_save) {
            if (cause == null || cause.getClass() == null) {
                message = String.format("%s (%d)", message, type.ordinal());
            } else {
                message = String.format("%s\n(%d, %s)", message, type.ordinal(), cause.getClass().getSimpleName());
            }
        }

		return message;
    }

    /**
     * Returns null on success. On failure an existing SaveException is returned as is, and
     * anything else is wrapped and mapped to OUT_OF_MEMORY when it is an OutOfMemoryException. A
     * null exception on failure yields an UNKNOWN SaveException with no cause.
     */
    public static SaveException build(boolean isSuccess, Exception exception) {

    	if (isSuccess) {
    		return null;
    	}

    	SaveException saveException = null;
    	if (exception instanceof SaveException) {
    		saveException = (SaveException)exception;
    	} else {
    		saveException = new SaveException(exception);
    		if (exception instanceof OutOfMemoryException) {
    			saveException.type = Type.OUT_OF_MEMORY;
    		}
    	}
        return saveException;
    }

}
