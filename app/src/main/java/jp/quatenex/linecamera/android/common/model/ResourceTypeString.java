/*
 * Holds seven string resource ids that a shop screen reads in place of fixed ones, so the same
 * screen code shows stamp or frame wording depending on the instance it is given. Every field is
 * final and set once by the constructor.
 */
package jp.quatenex.linecamera.android.common.model;

/**
 * The string resources that differ between the stamp and the frame shop screens.
 */
public class ResourceTypeString {
	public final int editTitile;
	public final int editCancel;
	public final int editDesc;
	public final int expiredError;
	public final int itemAvailableInEdit;
	public final int moveToPurchased;
	public final int purchaseFailed;

	public ResourceTypeString(int editTitile, int editCancel, int editDesc, int expiredError,
			int itemAvailableInEdit, int moveToPurchased, int purchaseFailed) {
		this.editTitile = editTitile;
		this.editCancel = editCancel;
		this.editDesc = editDesc;
		this.expiredError = expiredError;
		this.itemAvailableInEdit = itemAvailableInEdit;
		this.moveToPurchased = moveToPurchased;
		this.purchaseFailed = purchaseFailed;
	}
}
