package jp.quatenex.linecamera.android.edit.listener;

/**
 * Something a controller may show or hide.
 */
public interface VisiblilityChangable {
	void show();

	void hide();
}
