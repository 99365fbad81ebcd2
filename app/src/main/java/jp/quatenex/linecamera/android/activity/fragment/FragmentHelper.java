package jp.quatenex.linecamera.android.activity.fragment;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * What framework and support fragments share: the logger of the fragment lifecycle.
 */
public class FragmentHelper {
	public static final LogObject LOG = new LogObject("fragment");
}
