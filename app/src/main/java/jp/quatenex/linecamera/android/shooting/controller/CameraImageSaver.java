/*
 * Saves camera images on a single background HandlerThread, driven through a message handler.
 * pushSaveRequest queues a SaveRequest and posts one message for it; the handler polls one request
 * per message and runs it as a SaveRequestCommand that shares one SavingImage. saveState writes
 * that image to a hidden file under the camera directory, and restoreState loads it back and
 * deletes the file. All of these run in posting order on the same thread, and release stops the
 * thread and drops the singleton so the next instance() call starts over.
 */
package jp.quatenex.linecamera.android.shooting.controller;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.util.BitmapEx;
import jp.quatenex.common.bitmap.loader.BitmapLoader;

public class CameraImageSaver {
	
	static String SAVED_FILE_NAME = ".section_saved";
	static String LINE_CAMERA_DIR = "/mnt/sdcard/DCIM/LINECamera";
	
	static final LogObject LOG = new LogObject("CameraImageSaver");
	
	private static CameraImageSaver instance;
	
	/**
	 * Lazily creates the shared instance; after release it is rebuilt with a fresh thread.
	 */
	public static CameraImageSaver instance() {
		if (instance == null) {
			instance = new CameraImageSaver();
		}
		return instance;
	}
	
	static class SavingImage {
		public Bitmap bitmap;
		
		public int getWidth() {
			return bitmap == null ? 0 : bitmap.getWidth();
		}
		
		public Bitmap getBitmap() {
			// A recycled bitmap counts as absent, so handleSaveState deletes the file instead of
			// saving it.
			if ((bitmap == null) || bitmap.isRecycled()) {
				return null;
			} else {
				return bitmap;
			}
		}

		public int getHeight() {
			return bitmap == null ? 0 : bitmap.getHeight();
		}
	}
	
	HandlerThread handlerThread = new HandlerThread("ShootingImageSaver");
	private class SaverHandler extends Handler {
		private SaverHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Any exception is logged here so one failed message does not stop later ones on the
			// thread.
			try {
				switch (msg.what) {
				case MSG_RESTORE_STATE:
					handleRestoreState();
					break;
				case MSG_SAVE_REQUEST:
					handleSaveRequest();
				
					break;
				case MSG_SAVE_STATE:
					handleSaveState();
					
					break;
				}

			} catch (Exception e) {
				LOG.warn("handleMessage", e);
			}
		}
	}
	
	LinkedBlockingQueue<SaveRequest> queue = new LinkedBlockingQueue<>();
	
	SaverHandler handler;
	
	private CameraImageSaver() {
		// The thread must be started before getLooper, which returns the looper only for a running
		// thread.
		handlerThread.start();
		handler = new SaverHandler(handlerThread.getLooper());
	}

	static final int MSG_RESTORE_STATE = 0;
	static final int MSG_SAVE_REQUEST = 1;
	static final int MSG_SAVE_STATE = 2;
	
	public void pushSaveRequest(SaveRequest request) {
		
		try {
			queue.put(request);
		} catch (InterruptedException e) {
			LOG.warn("pushSaveRequest", e);
		}
		// The message is sent even if put was interrupted; the handler then finds no request and
		// logs a warning.
		handler.sendEmptyMessage(MSG_SAVE_REQUEST);
	}
	

	private SavingImage savingImage = new SavingImage();

	private void handleRestoreState() {
		savingImage.bitmap = BitmapLoader.loadBitmap(getSavedStatePath());
		LOG.info("handleRestoreState => " + BitmapEx.toString(savingImage.bitmap));
		// The file is removed after loading, so a saved state is restored at most once.
		new File(getSavedStatePath()).delete();
	}

	private String getSavedStatePath() {
		return LINE_CAMERA_DIR + "/" + SAVED_FILE_NAME;
	}

	private void handleSaveState() {
		File dir = new File(LINE_CAMERA_DIR);
		File file = new File(getSavedStatePath());
		
		if (savingImage.getBitmap() == null) {
			file.delete();
		} else {
			dir.mkdirs();
			BitmapLoader.saveBitmap(savingImage.getBitmap(), file.getAbsolutePath());
			LOG.info("handleSaveState => " + BitmapEx.toString(savingImage.bitmap));
		}
	}

	private void handleSaveRequest() throws InterruptedException {
		// poll returns null when the queue is empty, as after release has cleared it.
		SaveRequest request = queue.poll();
		
		if (request == null) {
			LOG.warn("SaveRequest is null");
		} else {		
			SaveRequestCommand cmd = new SaveRequestCommand(request, savingImage);
			cmd.run();
		}
	}
	
	public void saveState() {
		handler.sendEmptyMessage(MSG_SAVE_STATE);
	}
	
	public void restoreState() {
		handler.sendEmptyMessage(MSG_RESTORE_STATE);
	}
	
	public void release() {
		handlerThread.quit();
		queue.clear();
		if (instance == this) {
			instance = null;
		}
	}
}
