package jp.quatenex.linecamera.android.edit.shop;

import android.view.View;

/**
 * Handles the section popup of a shop list: opening it from a separator's button, folding and
 * unfolding the section, deleting it and opening its website.
 */
public interface ShopSectionPopupHandler {

	void onClickPopupBtn(View view);

	void dismissPopup();

	void onClickPopupFoldBtn(View view);

	/** fromSeparatorView is false when the fade-out image of a folded section was tapped. */
	void onClickPopupUnFoldBtn(View view, boolean fromSeparatorView);

	void onClickPopupDeleteBtn(View view);

	void onClickPopupHomepageBtn(View view);
}
