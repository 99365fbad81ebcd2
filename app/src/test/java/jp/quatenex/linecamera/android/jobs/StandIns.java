/*
 * Starts the shop server, the Nelo collector and the notice server, then sets system properties to
 * their addresses. start must run before any code reads those properties, and stop shuts all three
 * down in the same order.
 */
package jp.quatenex.linecamera.android.jobs;

import com.nhncorp.nelo2.android.NeloLog;

import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.linecamera.android.resource.helper.ServerTypeHelper;

import standin.nelo.NeloCollector;
import standin.notice.NoticeServer;
import standin.shop.ShopServer;

/** Starts the server stand-ins and points the app at them (system properties). */
public final class StandIns {
    public ShopServer shop;
    public NeloCollector collector;
    public NoticeServer notice;

    public static StandIns start() throws Exception {
        StandIns s = new StandIns();
        s.shop = ShopServer.start();
        s.collector = NeloCollector.start();
        s.notice = new NoticeServer(0).start();
        System.setProperty(ServerTypeHelper.STANDIN_PROPERTY, s.shop.getBaseUrl());
        // The collector is always on the loopback address, at whatever port it reports after
        // starting.
        System.setProperty(NeloLog.COLLECTOR_HOST_PROPERTY, "127.0.0.1");
        System.setProperty(NeloLog.COLLECTOR_PORT_PROPERTY, String.valueOf(s.collector.getPort()));
        System.setProperty(LineNoticeConfig.SERVER_PROPERTY, s.notice.getBaseUrl());
        return s;
    }

    public void stop() {
        shop.stop();
        collector.stop();
        notice.stop();
    }
}
