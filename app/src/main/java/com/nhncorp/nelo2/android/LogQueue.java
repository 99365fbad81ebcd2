package com.nhncorp.nelo2.android;

import android.util.Log;

import java.util.LinkedList;

/**
 * Bounded FIFO shared by producers and the send thread. All access goes through synchronized
 * methods on this instance.
 */
class LogQueue {

	private static int MAX_QUEUE_SIZE = 2000;

	private LinkedList<NeloEvent> queue = null;
	private boolean debug = false;
	
	/**
	 * <p>
	 * 생성자
	 * </p>
	 * 
	 */
	public LogQueue() {
		queue = new LinkedList<NeloEvent>();
	}
	
	/**
	 * debug 여부 설정
	 * 
	 * @param enable
	 */
	public void setDebug(boolean enable) {
		debug = enable;
	}
	
	private void printDebugMessage(String msg) {
		if (debug) {
			Log.d("[NELO2-LGOCAT] LogQue", msg);
		}
	}

	/**
	 * NeloEvent 를 Queue 에 삽입한다.
	 * 
	 * @param log
	 *            NeloEvent 객체
	 */
	public synchronized boolean put(NeloEvent log) {

		int size = queue.size();
		printDebugMessage("[LogQueue] put : current / max > " + size + " / " + MAX_QUEUE_SIZE);
		// At capacity the oldest event is dropped before adding, so at most 2000 are held.
		if (size >= MAX_QUEUE_SIZE) {
			queue.poll();
		}

		if (log == null) {
			return false;
		} else {
			queue.offer(log);
			// 대기 중인 Thread 를 깨워서 작업 재개
			notifyAll();

			return true;
		}
	}

	/**
	 * Queue 에서 NeloEvent를 얻는다.
	 * 
	 * @return NeloEvent 객체
	 */
	public synchronized NeloEvent get() {
		NeloEvent log = queue.poll();

		// Blocks until put adds an event. It re-polls after waking because another consumer may
		// take the event first. Interrupts are logged and waiting continues.
		while (log == null) {
			try {
				// 즉, 생산자가 Queue 에 log 를 생산할 때 까지 대기
				wait();
				log = queue.poll();
			} catch (InterruptedException e) {
				Log.e("[NELO2-LGOCAT] LogQue", "[LogQueue] get InterruptedException occured : " + e);
			}
		}

		printDebugMessage("[LogQueue] get  called");
		return log;
	}

	/**
	 * Queue 에서 NeloEvent를 얻는다. 비어 있으면 기다리지 않고 null 을 반환한다.
	 * 
	 * @return NeloEvent 객체 또는 null
	 */
	public synchronized NeloEvent poll() {
		return queue.poll();
	}

	/**
	 * <p>
	 * Queue 의 현재 size 를 얻는다.
	 * </p>
	 * 
	 * @return size of queue
	 */
	public synchronized int size() {
		if (queue == null) {
			return -1;
		} else {
			return queue.size();
		}
	}
}
