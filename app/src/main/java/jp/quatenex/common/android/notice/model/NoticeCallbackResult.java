package jp.quatenex.common.android.notice.model;

/**
 * The data a notice request brought back.
 */
public class NoticeCallbackResult<T> {

    private final T data;

    public NoticeCallbackResult(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
