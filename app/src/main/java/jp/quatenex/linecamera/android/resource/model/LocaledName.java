/*
 * Pairs a name with the LocaleType of its language, and is Serializable so it can travel inside
 * serialized objects.
 */
package jp.quatenex.linecamera.android.resource.model;

import java.io.Serializable;

import jp.quatenex.linecamera.android.common.preference.LocaleType;

/**
 * A name in one language.
 */
public class LocaledName implements Serializable {
	public LocaleType language;
	public String name;

	private static final long serialVersionUID = 1L;
}
