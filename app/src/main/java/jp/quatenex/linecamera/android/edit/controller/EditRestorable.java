package jp.quatenex.linecamera.android.edit.controller;

import android.os.Bundle;

/**
 * A screen that keeps its edit state across a configuration (locale) change: the state goes
 * into the restarting intent and comes back from it.
 */
public interface EditRestorable {
	Bundle saveStateByConfigChanged();

	void restoreStateByConfigChanged();
}
