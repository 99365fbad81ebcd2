/*
 * Loads crop shape definitions from a raw JSON resource with Gson into a ShapeItemContainer, then
 * indexes each shape by its name. run must be called before the getters return anything; until
 * then both return null. The reader is closed and the elapsed time logged in the finally block,
 * even when parsing throws.
 */
package jp.quatenex.linecamera.android.crop.resource;

import android.content.Context;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;

import jp.quatenex.android.commons.io.IOUtils;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;

/**
 * リソースの解析を行う
 */
public class ShapeResourceParserImpl implements ShapeResourceParser {
	
	static final LogObject LOG = new LogObject("njapp");
	private final Context context;
	private final int rawResourceId;
	ShapeItemContainer container;
	HashMap<String, ShapeItem> shapeItemMap = new HashMap<String, ShapeItem>();

	public ShapeResourceParserImpl(Context context, int rawResourceId) {
		this.context = context;
		this.rawResourceId = rawResourceId;
	}

	public void run() {
		HandyProfiler profiler = new HandyProfiler(LOG);
		Reader r = null;
		try {
			Gson gson = new Gson();
			r = new InputStreamReader(context.getResources().openRawResource(rawResourceId));
			this.container = gson.fromJson(r, ShapeItemContainer.class);
			
			for (ShapeItem e : container.shapeList) {
				// If two shapes share a name, the later one in the list replaces the earlier one
				// in the map.
				this.shapeItemMap.put(e.name, e); 
			}
		} finally {
			IOUtils.close(r);
			profiler.tockWithDebug("ShapeResourceParser.run");
		}
	}

	public ShapeItem getShapeItemByName(String name) {
		// Returns null for an unknown name or before run has filled the map.
		return shapeItemMap.get(name);
	}

	public ShapeItemContainer getShapeItemContainer() {
		return container;
	}
}
