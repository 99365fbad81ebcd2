package jp.quatenex.common.android.notice.commons;

/**
 * The notice library's logger: the same logger as the maker's common library, under the
 * library's own name.
 */
public class LogObject extends jp.quatenex.android.commons.lang.LogObject {

    public LogObject(String tag) {
        super(tag);
    }
}
