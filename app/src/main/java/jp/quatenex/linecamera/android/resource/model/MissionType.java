package jp.quatenex.linecamera.android.resource.model;

/**
 * What a promotion asks the user to do; Gson binds it by name.
 */
public enum MissionType {
	APP_ADVERTISEMENT,
}
