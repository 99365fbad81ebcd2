package com.nhncorp.nelo2.android;

import android.util.Log;

import com.nhncorp.nelo2.android.exception.Nelo2Exception;
import com.nhncorp.nelo2.android.tape.Nelo2Tape;
import com.nhncorp.nelo2.android.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * NELO의 파일 큐 핸들러
 * 
 * 로그들이 파일로 기록되어야 할 경우, 파일로 기록하는 작업을 수행
 */
public class FileHandler {
	
	/**
	 * Null whenever construction failed. Every public method checks it and then does nothing
	 * beyond logging.
	 */
	private Nelo2Tape<NeloEvent> neloFileQueue = null;
		
        private final boolean debug;
        
	public FileHandler(boolean debug) {
	        this.debug = debug;
		String filePath = null;
		try {
			// One file per project name and version. For example, name "shop" with version "2.1"
			// gives <filesDir>/shop_2.1.nelocrash, so events saved under another version are not
			// read back by this handler.
			filePath = NeloLog.getFilesDir() + File.separator
				+ StringUtils.defaultIsNull(NeloLog.getProjectName(), "nelo2")
				+ "_"
				+ StringUtils.defaultIsNull(NeloLog.getProjectVersion(), "project")
				+ ".nelocrash";
			Log.i("[NELO2-LOGCAT]", "[FileHandler] path : " + filePath);
			
			File neloQueueFilePath = new File(filePath);
			// Events are stored with Java serialization, so NeloEvent must stay Serializable and
			// keep a compatible shape across app updates.
			neloFileQueue = new Nelo2Tape<NeloEvent>(neloQueueFilePath, new Nelo2Tape.Converter<NeloEvent>() {

				@Override
				public NeloEvent from(byte[] bytes) throws IOException {

					ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
					ObjectInputStream ois = new ObjectInputStream(bais);
					NeloEvent event = null;
					try {
						// A record that cannot be deserialized comes back as null instead of
						// throwing.
						event = (NeloEvent) ois.readObject();
					} catch (Exception ignore) {

					}
					return event;
				}

				@Override
				public void toStream(NeloEvent event, ByteArrayOutputStream outputStream) throws IOException {

					ObjectOutputStream oos = new ObjectOutputStream(outputStream);
					try {
						oos.writeObject(event);
					} catch (Exception ignore) {

					}
				}
			}, debug);
			
			printDebugMsg("[FileHandler] queue Header : " + neloFileQueue.getQueueFile());
			
		} catch (Exception e) {
			Log.e("[NELO2-LOGCAT]", "[FileHandler] init failed : " + e.toString() + " / message : " + e.getMessage());
			neloFileQueue = null;
			
			// 초기화 중에 에러가 발생하면 파일을 삭제해준다.
			if (filePath != null) {
				try {
					// Any init exception leaves the queue null. Removing the file lets the next
					// construction start from an empty file.
					File needDeleteFile = new File(filePath);
					if (needDeleteFile.exists()) {
						boolean result = needDeleteFile.delete();
						if (result) {
							printDebugMsg("[FileHandler] delete file success");
						} else {
							printDebugMsg("[FileHandler] delete file failed");
						}
					}
				} catch (Exception ex) {
					Log.e("[NELO2-LOGCAT]", "[FileHandler] init failed and failed to delete file : " + ex.getMessage());
				}
			}
		}
	}
    private void printDebugMsg(String msg) {
        if (debug) {
            Log.d("[NELO2-LOGCAT]", msg);
        }
    }

	/**
	 * 로그가 기록되고 있는 파일의 큐 사이즈 최대 용량값을 반환한다.
	 * 
	 * @return 최대 큐 사이즈 용량
	 */
	public int getMaxFileSize() {
		// -1 signals that the file queue was never initialized.
		return (neloFileQueue != null) ? neloFileQueue.getMaxFileSize() : -1;
	}

	/**
	 * 로그가 기록되고 있는 큐 사이즈 최대 용량 설정
	 * 
	 * @param MAX_TEMP_FILE_SIZE 용량
	 */
	public void setMaxFileSize(int MAX_TEMP_FILE_SIZE) {
		if (neloFileQueue != null) {
			printDebugMsg("[FileHandler] setMaxFileSize : " + MAX_TEMP_FILE_SIZE);
			neloFileQueue.setMaxFileSize(MAX_TEMP_FILE_SIZE);
		} else {
			printDebugMsg("[FileHandler] neloFileQueue is null, Cann't set Max File Size");
		}
	}

	/**
	 * NeloEvent 와 로그 큐에 남아있는 이벤트를 파일로 저장한다.
	 * 
	 * @param event Nelo Event Entity
	 */
	public void saveNeloEventToDevice(NeloEvent event) {
		try {
			if (neloFileQueue == null) {
				Log.w("[NELO2-LOGCAT]", "[FileHandler] saveNeloEventToDevice neloFileQueue is not initialized");
			} else {
				// A null event is skipped, but the in-memory queue is still flushed.
				if (event != null) {
					neloFileQueue.add(event);
				}
				
				LogQueue logQueue = NeloLog.getLogQueue();
				// Drains the whole in-memory LogQueue to the file. Pending events leave memory and
				// are not sent until checkExistingLog reads them back. poll does not wait, so an
				// event taken meanwhile by the send thread just ends the loop.
				NeloEvent queueEvent;
				while ((queueEvent = logQueue.poll()) != null) {
					neloFileQueue.add(queueEvent);
				}
				
				printDebugMsg("[saveNeloEventToDevice] queue : " + neloFileQueue.getQueueFile());
			}
		} catch (Nelo2Exception e) {
			Log.e("[NELO2-LOGCAT]", "[FileHandler] saveNeloEventToDevice error occur : " + e.toString());
		}
	}

	/**
	 * 로그 서버에 전송되지 않고, 디바이스에 저장되어있는 이벤트가 있는지 체크. 존재할 경우, 전송하기 위해 Queue 에 등록한다.
	 * 
	 */
	public void checkExistingLog() {

		if (neloFileQueue == null || neloFileQueue.size() < 1) {
			Log.w("[NELO2-LOGCAT]", "[FileHandler] checkExistingLog neloFileQueue is not initialized or empty");
		} else {
			int queueSize = neloFileQueue.size();
			Log.i("[NELO2-LOGCAT]", "[FileHandler] checkExistingLog Queue Size : " + queueSize);

			// Bounded by the size read before the loop, so events added to the file meanwhile wait
			// for the next call.
			for (int i = 0; i < queueSize; i++) {
				try {
				NeloEvent event = neloFileQueue.peek();
					if (event != null) {
						// The event is removed from the file only after put, so an exception from
						// put leaves it on disk. put drops the oldest in-memory event once 2000
						// are held.
						NeloLog.getLogQueue().put(event);
						neloFileQueue.remove();
					} else {
						neloFileQueue.remove();
					}
				} catch (Nelo2Exception e) {
					Log.e("[NELO2-LOGCAT]", "[FileHandler] checkExistingLog error occur : " + e.toString());
				}
			}
		}
	}
}
