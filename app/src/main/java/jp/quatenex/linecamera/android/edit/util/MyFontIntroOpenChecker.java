/*
 * Keeps one boolean, whether the intro was opened, in its own SharedPreferences file opened in
 * multi-process mode. Reads happen on the caller's thread, while writes are handed to
 * HandyExecutor.
 */
package jp.quatenex.linecamera.android.edit.util;

import android.content.Context;
import android.content.SharedPreferences;

import jp.quatenex.common.android.utils.helper.HandyExecutor;

public class MyFontIntroOpenChecker {

	static final String PREFS_MY_FONT_INTRO_OPEN_INFO = "myFontIntroOpenInfo";
	static final String PREF_IS_INTRO_OPENED = "firstInstanced";
	private Context context;
	
	public MyFontIntroOpenChecker(Context context) {
		this.context = context;
	}
	
	public boolean isIntroOpened(){
		SharedPreferences pref = context.getSharedPreferences(PREFS_MY_FONT_INTRO_OPEN_INFO, Context.MODE_MULTI_PROCESS);
		return pref.getBoolean(PREF_IS_INTRO_OPENED, false);
	}
	
	/**
	 * The check and the write both run inside the task, so once true is stored, later calls change
	 * nothing. The flag can't be set back to false through this method.
	 */
	public void setIntroOpenInfo(final boolean isIntroOpened){
		HandyExecutor.execute(new Runnable() {
			@Override
			public void run() {
				
				//이미 세팅이 되어 있으면 다시 하지 않는다.
				if(isIntroOpened()){
					return;
				}
				saveIntroOpenInfo(isIntroOpened);
			}
		});
	}
	
	private void saveIntroOpenInfo(boolean isIntroOpened){
		SharedPreferences pref = context.getSharedPreferences(PREFS_MY_FONT_INTRO_OPEN_INFO, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(PREF_IS_INTRO_OPENED, isIntroOpened);
		editor.commit();
	}
}
