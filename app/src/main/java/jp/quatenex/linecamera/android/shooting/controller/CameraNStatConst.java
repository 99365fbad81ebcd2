/*
 * Holds three shared string constants named for tap actions.
 */
package jp.quatenex.linecamera.android.shooting.controller;

public class CameraNStatConst {
	public static final String CMR_TAP  = "cmr_tap";
	public static final String VDO_TAP  = "vdo_tap";
	
	public static final String SPLIT_TAP = "clg_tap";
}
