/*
 * Posts the resource type, section id, serial and virtual flag to "/mustbuy/validate" and returns
 * the server's valid flag. Transport, status and envelope errors come out as exceptions from
 * ApiRequest.
 */
package jp.quatenex.linecamera.android.resource.api;

import com.google.gson.reflect.TypeToken;

import jp.quatenex.linecamera.android.resource.model.ResultContainer;

/**
 * Asks the server whether a serial belongs to a section.
 */
public class MustItemValidateApi {

	/**
	 * Gson names the JSON keys after these fields.
	 */
	static class RequestBody {
		String resourceType;
		long sectionId;
		String serial;
		boolean virtual;
	}

	static class Validation {
		boolean valid;
	}

	public boolean validate(String resourceType, long sectionId, String serial, boolean virtual) throws Exception {
		RequestBody body = new RequestBody();
		body.resourceType = resourceType;
		body.sectionId = sectionId;
		body.serial = serial;
		body.virtual = virtual;
		Validation validation = ApiRequest.post("/mustbuy/validate", body,
				new TypeToken<ResultContainer<Validation>>() {
				}.getType());
		return validation.valid;
	}
}
