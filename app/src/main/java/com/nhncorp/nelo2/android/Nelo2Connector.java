package com.nhncorp.nelo2.android;

/**
 * <p>
 * 실제 로그를 전송할 Transport(HTTP/Thrift)의 Interface
 * </p>
 */
public interface Nelo2Connector {

    /**
     * <p>
     * 연결이 유효한지 체크
     * </p>
     *
     * @return Connector Instance 유효성 여부
     */
    public boolean isValid();

    /**
     * <p>
     * 연결되었는지 체크
     * </p>
     *
     * @return 연결 여부
     */
    public boolean isOpen();

    /**
     * <p>
     * 메시지 전송
     * </p>
     *
     * @param event 로그 객체
     * @param async 비동기 전송
     * @throws Exception Exception
     */
    public void sendMessage(NeloEvent event, boolean async) throws Exception;

    /**
     * <p>
     * 시스템 자원을 해제해주기 위해 실행 중인 Socket을 종료
     * </p>
     */
    public void close();

    /**
     * Called by Nelo2ConnectorFactory on a connector that is no longer open, just before it is
     * replaced.
     */
    public void dispose();

}
