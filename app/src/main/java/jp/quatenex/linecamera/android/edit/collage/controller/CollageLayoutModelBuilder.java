/*
 * Turns the bundled layout JSON into CollageLayoutModel objects, each with its frames in unit
 * coordinates. The raw resource is read and parsed at most once per process into a static list.
 * Every caller then gets its own new models, built with CollageLayoutModel's copy constructor.
 * Read failures and malformed data both become IllegalStateException.
 */
package jp.quatenex.linecamera.android.edit.collage.controller;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.edit.collage.model.CollageLayoutModel;
import jp.quatenex.linecamera.android.edit.collage.model.CollageLayoutType;

/**
 * Builds the collage layouts from the app's layout data (res/raw/collage_layouts.json). The file
 * is parsed once; every call returns fresh copies, so each editor has its own frame paths.
 */
public class CollageLayoutModelBuilder {

	/**
	 * Shared by all instances and assigned only inside the class lock. It stays null until the
	 * first parse succeeds.
	 */
	private static ArrayList<CollageLayoutModel> cachedList;

	public ArrayList<CollageLayoutModel> buildFromJsonWithCache(Context context) {
		// The lock stops two threads from parsing at once. If parsing throws, cachedList stays
		// null and the next call tries again.
		synchronized (CollageLayoutModelBuilder.class) {
			if (cachedList == null) {
				cachedList = buildFromJson(readLayoutJson(context));
			}
		}
		ArrayList<CollageLayoutModel> list = new ArrayList<CollageLayoutModel>();
		for (CollageLayoutModel model : cachedList) {
			list.add(new CollageLayoutModel(model));
		}
		return list;
	}

	/**
	 * Reads the whole raw resource into memory in 4 KB chunks and decodes it as UTF-8. The stream
	 * is closed whether or not reading fails, and a failure while closing is ignored.
	 */
	static String readLayoutJson(Context context) {
		InputStream in = context.getResources().openRawResource(R.raw.collage_layouts);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException("collage layout data unreadable", e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * Each layout is {"id", "type": "grid" or "free", "frames": [{"id", "rect": [l, t, r, b]}]}
	 * with the rect in unit coordinates.
	 */
	public ArrayList<CollageLayoutModel> buildFromJson(String json) {
		ArrayList<CollageLayoutModel> list = new ArrayList<CollageLayoutModel>();
		try {
			// A missing key or a value of the wrong type anywhere throws JSONException. That fails
			// the whole list rather than skipping one layout.
			JSONArray layouts = new JSONObject(json).getJSONArray("layouts");
			for (int i = 0; i < layouts.length(); i++) {
				JSONObject layout = layouts.getJSONObject(i);
				CollageLayoutModel model = new CollageLayoutModel(layout.getString("id"),
						CollageLayoutType.fromJson(layout.getString("type")));
				JSONArray frames = layout.getJSONArray("frames");
				for (int j = 0; j < frames.length(); j++) {
					JSONObject frame = frames.getJSONObject(j);
					JSONArray rect = frame.getJSONArray("rect");
					// The rect values are read as doubles and narrowed to float, in the order
					// left, top, right, bottom.
					model.frames.add(new CollageLayoutModel.Frame(frame.getString("id"),
							(float) rect.getDouble(0), (float) rect.getDouble(1),
							(float) rect.getDouble(2), (float) rect.getDouble(3)));
				}
				list.add(model);
			}
		} catch (JSONException e) {
			throw new IllegalStateException("collage layout data is malformed", e);
		}
		return list;
	}
}
