/*
 * Holds an app's package name and display label as one value, compared and hashed on both fields,
 * with two null fields counting as equal.
 */
package jp.quatenex.linecamera.android.share.model;

public class AppInfo {
	
	public String packageName;
	public String label;
	
	public AppInfo(String packageName, String label){
		this.packageName = packageName;
		this.label = label;
	}
	
	@Override
	public boolean equals(Object o) {
	    if (this == o) return true;
	    if (o == null || getClass() != o.getClass()) return false;

	    AppInfo appInfo = (AppInfo) o;

	    if (packageName != null ? !packageName.equals(appInfo.packageName) : appInfo.packageName != null)
	    	return false;
	    
	    // A difference in label alone also makes two instances unequal, so one package under two
	    // labels counts as two entries in hashed collections.
	    return (label != null ? !label.equals(appInfo.label) : appInfo.label != null) ? false : true;
	}

	@Override
	public int hashCode() {
	    int result = packageName != null ? packageName.hashCode() : 0;
	    result = 31 * result + (label != null ? label.hashCode() : 0);
	    return result;
	}
}
