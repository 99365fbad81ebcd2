package jp.quatenex.common.android.notice.board.model;

/**
 * The number of board entries posted since the board was last opened.
 */
public class BoardNewCount {

    private int newCount;

    public int getNewCount() {
        return newCount;
    }
}
