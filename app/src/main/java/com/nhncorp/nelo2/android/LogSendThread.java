package com.nhncorp.nelo2.android;

import android.os.SystemClock;
import android.util.Log;

/**
 * Nelo log 를 Collector 로 전송해주는 Thread 
 */
class LogSendThread extends Thread {
	private LogQueue logQueue = null;
	private Transport transport = null;
	private boolean debug = false;
	
	/**
	 * 생성자, 멤버 변수 초기화
	 * 
	 * @param logQueue 로그 큐
	 * @param transport Nelo Transport
	 */
	public LogSendThread(final LogQueue logQueue, final Transport transport) {
		this.logQueue = logQueue;
		this.transport = transport;
	}
	
	/**
	 * debug 모드 여부 설정
	 * 
	 * @param enable
	 */
	public void setDebug(boolean enable) {
		debug = enable;
	}
	
	private void printDebugMessage(String msg) {
		if (debug) {
			Log.d("[NELO2-LOGCAT]", msg);
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		NeloEvent log = null;
		// Runs until interrupted (a new init replaces it) and its queue is empty. Any exception is
		// logged and the loop continues.
		while (!isInterrupted() || logQueue.size() > 0) {
			try {
				log = null;
				int size = logQueue.size();
				// poll does not wait, so an event taken meanwhile by a file save (FileHandler)
				// leaves log null. With an empty queue, a new event waits up to about one second.
				if (size > 0) {
					// queue 에 로그가 있을 때만 poll 하여 전송한다.
					log = logQueue.poll();
				} else {
					// queue size가 0이면 sleep한다.
					SystemClock.sleep(1 * 1000);
				}
				
				if (log != null) {
					try {
						printDebugMessage("[LogSendThread] run : send nelo log");
						// A failed send is logged and the event is dropped, not requeued.
						transport.sendNeloEvent(log);
					}
					catch (Exception e) {
						Log.e("[NELO2-LOGCAT]", "[LogSendThread] transport.sendThriftEvent(log) error occur : " + e);
					}
				}
			} catch(Exception e) {
				Log.e("[NELO2-LOGCAT]", "[LogSendThread] run() error occur : " + e);
			}
		}
	}
}
