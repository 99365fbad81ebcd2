package jp.quatenex.android.commons.net;

/**
 * Settings shared by the HTTP clients.
 */
public class HttpClientHelper {
    private static volatile boolean useOCC = false;

    /** Marks that requests go through the operator's compression channel when one is offered. */
    public static void useOCC() {
        useOCC = true;
    }
}
