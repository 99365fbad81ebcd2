package jp.quatenex.linecamera.android.resource.api;

import com.google.gson.reflect.TypeToken;

import jp.quatenex.common.android.utils.model.DeviceInfo;
import jp.quatenex.linecamera.android.resource.model.AbstractSectionDetail;
import jp.quatenex.linecamera.android.resource.model.ResultContainer;

/**
 * Takes part in a stamp promotion: the server counts the device in and tells the state of the
 * event. It answers for the promotion only; a purchase of a paid item is never made here.
 */
public class StampPromotionPurchaseApi {

	public enum ResultType {
		/** The event is running and this device got its item. */
		OPENED,
		/** This device's part finished the event; it gets its item. */
		COMPLETED,
		/** The event is over or has no items left. */
		CLOSED,
		/** This device already had its item. */
		ALREADY_PURCHASED
	}

	static class RequestBody {
		long eventId;
		String productId;
		long sectionId;
		String deviceId;
	}

	static class PurchaseResult {
		ResultType resultType;
	}

	public ResultType purchasePromotionStamp(AbstractSectionDetail sectionDetail) throws Exception {
		RequestBody body = new RequestBody();
		body.eventId = sectionDetail.promotionModel.eventId;
		body.productId = sectionDetail.productId;
		body.sectionId = sectionDetail.getSectionId();
		body.deviceId = DeviceInfo.getUUID();
		PurchaseResult result = ApiRequest.post("/promotion/purchase", body,
				new TypeToken<ResultContainer<PurchaseResult>>() {
				}.getType());
		// An answer the app does not know counts as closed, so nothing is granted.
		return result.resultType == null ? ResultType.CLOSED : result.resultType;
	}
}
