package jp.quatenex.common.android.notice.notification.model;

import jp.quatenex.common.android.notice.appinfo.dto.AppInfoData;
import jp.quatenex.common.android.notice.board.model.BoardNewCount;

/**
 * The board's new count and the app info, fetched together. Each part has its own result flag,
 * since one can arrive while the other failed.
 */
public class UnifiedNotices {

    public boolean newCountResult;
    public BoardNewCount newCount;
    public boolean appInfoResult;
    public AppInfoData appInfo;
}
