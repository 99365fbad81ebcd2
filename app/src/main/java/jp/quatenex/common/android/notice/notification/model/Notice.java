package jp.quatenex.common.android.notice.notification.model;

/**
 * A notice to show the user once.
 */
public class Notice {

    public String id;
    public String title;
    public String body;
    public long time;
}
