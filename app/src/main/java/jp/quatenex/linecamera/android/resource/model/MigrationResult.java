package jp.quatenex.linecamera.android.resource.model;

/**
 * The server's answer to a device id migration; "SUCCESS" when it went through.
 */
public class MigrationResult {
	public String deviceIdMigrationResult;
}
