package jp.quatenex.linecamera.android.resource.bo;

import java.lang.reflect.Type;

import jp.quatenex.linecamera.android.resource.api.GsonHelper;
import jp.quatenex.linecamera.android.resource.exception.ServerErrorException;
import jp.quatenex.linecamera.android.resource.model.ResultContainer;
import jp.quatenex.linecamera.android.resource.net.HandyJsonClientWithCache;
import jp.quatenex.linecamera.android.resource.net.JsonWithEtag;

/**
 * Loads a {result, error} envelope through the ETag cache and returns its result; a load, parse or
 * server error is thrown. The caller tells its listener afterwards, so an exception thrown by that
 * listener is not taken for a load error.
 */
public class EnvelopeLoader {

	public static <T> T load(HandyJsonClientWithCache client, String url, final Type resultContainerType) throws Exception {
		final Object[] parsed = new Object[1];
		final Exception[] failed = new Exception[1];
		client.load(url, new HandyJsonClientWithCache.OnLoadJsonListener() {
			@Override
			public void onReadyToParse(JsonWithEtag result) throws Exception {
				ResultContainer<?> resultContainer = GsonHelper.buildDateParsableGson().fromJson(result.reader,
						resultContainerType);
				ServerErrorException.checkError(resultContainer);
				parsed[0] = resultContainer.result;
			}

			@Override
			public void onException(Exception e) {
				failed[0] = e;
			}
		});
		if (failed[0] != null) {
			throw failed[0];
		}
		@SuppressWarnings("unchecked")
		T result = (T) parsed[0];
		return result;
	}
}
