package jp.quatenex.linecamera.android.edit.attribute;

/**
 * Something that can be shown and hidden on request. NULL does nothing.
 */
public interface AbleToShow {
	void show(boolean haptic);

	void hide();

	AbleToShow NULL = new AbleToShow() {
		@Override
		public void show(boolean haptic) {
		}

		@Override
		public void hide() {
		}
	};
}
