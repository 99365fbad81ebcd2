/*
 * Groups single-constant enums, each a marker naming one edit item (filter, sticker, frame,
 * out-of-focus, vignetting or section), with separate Edited and Changed markers for some items.
 */
package jp.quatenex.linecamera.android.shooting.controller;

/**
 * 編集項目が変更されたかどうかのステータスを表す列挙型.
 */
public interface EditStatus {
	static enum FilterEdited {
		/** フィルター */
		FILTER
	}

	static enum StickerEdited {
		/** ステッカー */
		STICKER
	}

	static enum FrameEdited {
		/** フレーム */
		FRAME
	}

	static enum FrameChanged {
		/** フレーム */
		FRAME
	}

	static enum OutFocusEdited {
		/** 背景ボケ */
		OUT_FOCUS
	}

	static enum OutFocusChanged {
		/** 背景ボケ */
		OUT_FOCUS
	}

	static enum VignettingEdited {
		/** ビネット */
		VIGNETTING_STATUS
	}

	static enum SectionEdited {
		/** セクション */
		SECTION
	}

	static enum FilterChanged {
		/** フィルター */
        FILTER
	}
}
