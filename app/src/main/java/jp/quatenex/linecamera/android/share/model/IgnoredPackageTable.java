/*
 * Keeps a fixed set of package names and tells whether a given name exactly equals one of them; a
 * null argument returns false.
 */
package jp.quatenex.linecamera.android.share.model;

public enum IgnoredPackageTable {
	LINE_CAMERA("jp.quatenex.linecamera.android"), 
	LINE("jp.quatenex.line.android");

	public final String packageName;

	private IgnoredPackageTable(String packageName) {
		this.packageName = packageName;
	}

	public static boolean isIgnored(String packagename) {
		for (IgnoredPackageTable table : values()) {
			if (table.packageName.equals(packagename)) {
				return true;
			}
		}
		return false;
	}
}
