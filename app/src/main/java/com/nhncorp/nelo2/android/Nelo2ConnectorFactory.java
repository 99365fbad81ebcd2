package com.nhncorp.nelo2.android;

import android.util.Log;

import java.nio.charset.Charset;

/**
 * <p>
 * Nelo2Connector를 생성할 때 사용하는 Factory
 * </p>
 */
public class Nelo2ConnectorFactory {

	private String host;
	private int port;
	private Charset charset;
	private int timeout;
	private String protocol;
	/**
	 * Cached connection, reused by getConnector while it reports open.
	 */
	private Nelo2Connector connector = null;

	private boolean debug = false;

	/**
	 * <p>
	 * Nelo2ConnectorFactory를 위한 생성자.
	 * </p>
	 * 
	 * @param host
	 *            서버 호스트명
	 * @param port
	 *            서버 Port 번호
	 * @param charset
	 *            서버 통신을 위한 설정
	 * @param timeout
	 *            접속 시도시 시간 지연
	 * @param protocol
	 *            통신 프로토콜
	 */
	public Nelo2ConnectorFactory(String host, int port, Charset charset, int timeout, String protocol) {
		this.host = host;
		this.port = port;
		this.charset = charset;
		this.timeout = timeout;
		this.protocol = protocol;
	}

	/**
	 * <p>
	 * Connector를 얻어오는 메소드
	 * </p>
	 * 
	 * @return 연결된 Connector Instance
	 * @throws Exception
	 *             예외
	 */
	public synchronized Nelo2Connector getConnector() throws Exception {
		// Synchronized so that concurrent callers share one connector instead of each opening its
		// own.
		if ((connector != null) && connector.isOpen()) {
			printDebugConsole("[Nelo2ConnectorFactory] getConnector : connector is not null");
			return connector;
		} else {
			if (connector != null) {
				printDebugConsole("[Nelo2ConnectorFactory] getConnector : connector is null or closed > try to dispose");
				// A stale connector is disposed before it is replaced.
				connector.dispose();
			}
			connector = null;
			
			// Port 443 selects HttpsConnector, which gets only the host. Charset, timeout and
			// protocol apply only to ThriftConnector.
			if (port == 443) {	//port가 443일 경우 https coonector로 로그 전송
				printDebugConsole("[Nelo2ConnectorFactory] getConnector : create HttpsConnector");
				connector = new HttpsConnector(host);
			}
			else {
				printDebugConsole("[ThriftConnectorFactory] getConnector : create ThriftConnector");
				// debug is copied at creation, so a later setDebug does not change a connector
				// already built.
				connector = new ThriftConnector(host, port, charset, timeout, protocol, debug);
			}
			return connector;
		}
	}

	/**
	 * debug 모드 설정 여부
	 * 
	 * @param debug
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * debug 메시지 출력 여부를 판단하여 콘솔에 출력
	 * 
	 * @param msg
	 */
	private void printDebugConsole(String msg) {
		if (debug) {
			Log.d("[NELO2-LOGCAT] ThriftConnectorFactory", msg);
		}
	}
}
