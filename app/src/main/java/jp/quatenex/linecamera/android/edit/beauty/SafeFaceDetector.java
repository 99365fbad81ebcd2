package jp.quatenex.linecamera.android.edit.beauty;

import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;

/**
 * Wraps a face detector so that a detector that is not operational, or that fails on a frame,
 * finds no face instead of failing the caller.
 */
public class SafeFaceDetector extends Detector<Face> {
	private final Detector<Face> delegate;

	public SafeFaceDetector(Detector<Face> delegate) {
		this.delegate = delegate;
	}

	@Override
	public SparseArray<Face> detect(Frame frame) {
		if (!delegate.isOperational()) {
			return new SparseArray<Face>();
		}
		try {
			return delegate.detect(frame);
		} catch (RuntimeException e) {
			BeautyCtrlImpl.LOG.warn(e);
			return new SparseArray<Face>();
		}
	}

	@Override
	public boolean isOperational() {
		return delegate.isOperational();
	}

	@Override
	public void release() {
		delegate.release();
	}
}
