package jp.quatenex.linecamera.android.common.controller;

import android.content.Intent;

import jp.quatenex.linecamera.android.common.model.ResourceType;

/**
 * Hands an item chosen in the shop to the edit screen when the shop was not started for a result
 * (e.g. from home): the shop pushes the result, the edit screen pops it once when it resumes.
 */
public enum ShopSelectionResultHolder {
	INSTANCE;

	public static class IntentHolder {
		public final Intent intent;
		public final ResourceType resourceType;

		IntentHolder(Intent intent, ResourceType resourceType) {
			this.intent = intent;
			this.resourceType = resourceType;
		}
	}

	private IntentHolder holder;

	public synchronized void pushResult(Intent intent, ResourceType resourceType) {
		holder = new IntentHolder(intent, resourceType);
	}

	/**
	 * @return the last pushed result, or null; it is removed
	 */
	public synchronized IntentHolder popIntentHolder() {
		IntentHolder result = holder;
		holder = null;
		return result;
	}
}
