package jp.quatenex.linecamera.android.shooting.record.model;

import android.os.Build;

import jp.quatenex.android.commons.lang.LogObject;

public class Const {

	public static final String TAG= "LCVideo";
	public static final LogObject VideoLOG = new LogObject(TAG);
	/** 최소 촬영 시간 (3초) */
	public static final int MIN_DURATION = 3 * 1000; 
	
	/** 설정한 최대 촬영 가능 시간 */
	public static final int MAX_DURATION = 15 * 1000; 
	
	/** 1280 High Definition */
	public static final int VIDEO_MAX_RESOLUTION = 1280;
	
	/** 워터마크 스케일 */
	public static final int WATERMARK_SCALE_RATIO = 92;
	
	/** 30 on API 18+, 15 below */
	public static final int DEFAULT_RECODING_FPS = Build.VERSION.SDK_INT >= 18 ? 30 : 15;

	/** 0.5 sec minimum kept for clip */
	public static final int MIN_CLIP_DURATION = 500; 

	/**
	 * Left non-final so it can be switched at runtime; every reader then sees the shared value.
	 */
	public static boolean IGNORE_GL_ERROR = false;
}
