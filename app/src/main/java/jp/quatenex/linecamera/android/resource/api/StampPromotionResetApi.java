/*
 * Posts this device's id, the same one the promotion purchase sends, to "/promotion/reset". The
 * result is discarded, so only a thrown error tells the outcome.
 */
package jp.quatenex.linecamera.android.resource.api;

import com.google.gson.reflect.TypeToken;

import jp.quatenex.common.android.utils.model.DeviceInfo;
import jp.quatenex.linecamera.android.resource.model.ResultContainer;

/**
 * Debug only: makes the server forget this device's promotion participations.
 */
public class StampPromotionResetApi {

	static class RequestBody {
		String deviceId;
	}

	public void reset() throws Exception {
		RequestBody body = new RequestBody();
		body.deviceId = DeviceInfo.getUUID();
		ApiRequest.post("/promotion/reset", body, new TypeToken<ResultContainer<Object>>() {
		}.getType());
	}
}
