/*
 * Posts the event id to "/promotion/remain" and returns remainCount from the result. A failed
 * request or an error envelope is thrown, not turned into a count.
 */
package jp.quatenex.linecamera.android.resource.api;

import com.google.gson.reflect.TypeToken;

import jp.quatenex.linecamera.android.resource.model.ResultContainer;

/**
 * Asks how many free items of a promotion event are left.
 */
public class PromotionRemainApi {

	static class RequestBody {
		long eventId;
	}

	static class Remain {
		long remainCount;
	}

	public long getRemainCount(long eventId) throws Exception {
		RequestBody body = new RequestBody();
		body.eventId = eventId;
		Remain remain = ApiRequest.post("/promotion/remain", body, new TypeToken<ResultContainer<Remain>>() {
		}.getType());
		return remain.remainCount;
	}
}
