/*
 * Turns app links into activity launches. isLineCameraScheme accepts a path only if it starts with
 * a known prefix; process strips that prefix, picks a SchemeType by the remaining sub-path, and
 * runScheme starts the Intent that the type builds. Before that, for any type but DEFAULT, it
 * starts the launcher entry activity unless a task of this package other than the scheme activity
 * is running; when a new task was requested, the scheme intent is posted after a delay. The
 * running-task checks read the static context, so setContext must be called before process.
 */
package jp.quatenex.linecamera.android.common.controller;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.List;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.linecamera.android.CommonEventDispatcher;
import jp.quatenex.linecamera.android.activity.AbstractShopSectionDetailActivity;
import jp.quatenex.linecamera.android.activity.CameraActivity;
import jp.quatenex.linecamera.android.activity.EditActivity;
import jp.quatenex.linecamera.android.activity.FrameShopSectionDetailActivity;
import jp.quatenex.linecamera.android.activity.ProxyActivity;
import jp.quatenex.linecamera.android.activity.SchemeActivity;
import jp.quatenex.linecamera.android.activity.ShopTabActivity;
import jp.quatenex.linecamera.android.activity.StampShopListActivity;
import jp.quatenex.linecamera.android.activity.StampShopSectionDetailActivity;
import jp.quatenex.linecamera.android.activity.TextFontDownloadDetailActivity;
import jp.quatenex.linecamera.android.activity.param.CameraParam;
import jp.quatenex.linecamera.android.activity.param.SectionDetailParam;
import jp.quatenex.linecamera.android.activity.param.ShopTabParam;
import jp.quatenex.linecamera.android.activity.param.StampShopListParam;
import jp.quatenex.linecamera.android.common.billing.PromotionUpdateHelper;
import jp.quatenex.linecamera.android.common.model.CameraLaunchType;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.common.model.ShopType;
import jp.quatenex.linecamera.android.common.util.MainHandler;
import jp.quatenex.linecamera.android.edit.model.FrameTabType;
import jp.quatenex.linecamera.android.edit.model.ShopTabGroupStrategy;
import jp.quatenex.linecamera.android.edit.model.StampTabType;
import jp.quatenex.linecamera.android.edit.model.TabScrollPosition;

public class SchemeDispatcher {

	/**
	 * Eager singleton; the constructor is private, so getInstance is the only way to reach it.
	 */
	private static SchemeDispatcher instance = new SchemeDispatcher();
	
	/**
	 * Used by needToLaunchMain and needToLaunchShopForEdit instead of the Context passed to
	 * process; it holds whatever setContext last stored.
	 */
	private static Context context;

	public static SchemeDispatcher getInstance() {
		return instance;
	}
	
	public static void setContext(Context context) {
		SchemeDispatcher.context = context;
	}

	static final LogObject LOG = new LogObject("njapp");

	/**
	 * Matched with startsWith by isLineCameraScheme and getSubPath; a path matching none is
	 * treated by getSubPath as a bare sub-path.
	 */
	static final String[] schemePrefixArray = { 
		"aillis://",
		"linecamera://" ,
		"http://app-one.example/app/",
		"http://app-one-beta.example/app/",
		"http://app-two.example/app/",
		"http://app-two-beta.example/app/",
	};
	
	/**
	 * Each constant pairs a sub-path prefix with its own Intent builder. findSchemeTypeBySubPath
	 * tests constants in declaration order, so DEFAULT, whose empty prefix matches every string,
	 * must stay last or it would shadow the rest.
	 */
	public static enum SchemeType {

		STAMP_DETAIL("stamp/detail/") {
			
			// The parameter must be a decimal integer; otherwise parseInt throws, and runScheme
			// logs the exception and starts nothing.
			@Override
			Intent buildIntentByParam(Context context, String param) {
				SectionDetailParam detailParam = new SectionDetailParam(
						ResourceType.STAMP, Integer.parseInt(param));
				detailParam.setAbleToForwardResultToShop(false);
				Intent intent = AbstractShopSectionDetailActivity
						.sendLogAndBuildIntent(context, detailParam,
								StampShopSectionDetailActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				return intent;
			}
		},
		STAMP_CATEGORY("stamp/category/") {
			@Override
			Intent buildIntentByParam(Context context, String param) {
				// The category id text picks the tab, with PAID passed as the fallback.
				StampTabType stampTabType = StampTabType.getTabTypeByCategoryId(param, StampTabType.PAID);
				// When a task of this package has the edit or camera screen on top, the shop opens
				// with the DEFAULT grouping and is marked as started by another activity;
				// otherwise it uses HOME.
				boolean startByAnotherActivity = SchemeDispatcher.needToLaunchShopForEdit();
				ShopTabParam shopTabParam = new ShopTabParam(ShopType.STAMP,
						new TabScrollPosition(stampTabType, null),
						startByAnotherActivity ? ShopTabGroupStrategy.DEFAULT : ShopTabGroupStrategy.HOME,
						EditMode.EDIT,
						startByAnotherActivity);
				
				Intent intent = ShopTabActivity.buildIntent(context, shopTabParam);
				// SINGLE_TOP with CLEAR_TOP lets an existing shop instance on the back stack
				// receive this intent instead of a new instance being stacked.
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				return intent;

			}
		},
		STAMP_STORE("stamp/store/") {
			
			@Override
			Intent buildIntentByParam(Context context, String param) {
				// Unlike the category types, the store always uses the HOME grouping and the PAID
				// stamp tab, and the parameter is parsed as an integer for buildStoreParam.
				Intent intent = new Intent(context, StampShopListActivity.class);
				ShopTabParam shopTabParam = new ShopTabParam(ShopType.STAMP,
						new TabScrollPosition(StampTabType.PAID, null),
						ShopTabGroupStrategy.HOME,
						EditMode.EDIT,
						false);
				
				StampShopListParam storeParam = StampShopListParam
						.buildStoreParam(Integer.parseInt(param), shopTabParam);
				storeParam.setAbleToForwardResultToShop(false);
				storeParam.setUpdatePromotionInfo(true);
				PromotionUpdateHelper.updateStoreInfo(storeParam);
				intent.putExtra("shopListParam", storeParam);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				return intent;

			}
		},
		FRAME_DETAIL("frame/detail/") {
			
			@Override
			Intent buildIntentByParam(Context context, String param) {
				SectionDetailParam detailParam = new SectionDetailParam(
						ResourceType.FRAME, Integer.parseInt(param));
				detailParam.setAbleToForwardResultToShop(false);
				Intent intent = AbstractShopSectionDetailActivity
						.sendLogAndBuildIntent(context, detailParam,
								FrameShopSectionDetailActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				return intent;
			}
		},
		FRAME_CATEGORY("frame/category/") {
			@Override
			Intent buildIntentByParam(Context context, String param) {
				FrameTabType frameTabType = FrameTabType.getTabTypeByCategoryId(param, FrameTabType.PAID);
				boolean startByAnotherActivity = SchemeDispatcher.needToLaunchShopForEdit();
				ShopTabParam shopTabParam = new ShopTabParam(ShopType.FRAME,
						new TabScrollPosition(null, frameTabType),
						startByAnotherActivity ? ShopTabGroupStrategy.DEFAULT : ShopTabGroupStrategy.HOME,
								EditMode.EDIT,
								startByAnotherActivity);
				
				Intent intent = ShopTabActivity.buildIntent(context, shopTabParam);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				return intent;

			}
		},
		FONT_DETAIL("font/detail/") {
			
			@Override
			Intent buildIntentByParam(Context context, String param) {
				Intent intent = new Intent(context, TextFontDownloadDetailActivity.class);
				// The parameter is parsed as a long; a non-numeric value throws, and runScheme
				// logs it.
				intent.putExtra("paramLocaledFontId", Long.parseLong(param));
				intent.putExtra("paramDecoEditType", EditMode.EDIT);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				return intent;
			}
		},
		
		CAMERA("camera") {
			@Override
			Intent buildIntentByParam(Context context, String param) {
				// The parameter is ignored; because matching is by prefix, both camera and
				// camera/anything land here.
				CameraParam cameraParam = new CameraParam();
				cameraParam.setCameraLaunchType(CameraLaunchType.HOME);
				Intent intent =  new Intent(context, CameraActivity.class);
				intent.putExtra("camera", cameraParam);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				return intent;
			}
		},

		DEFAULT("") {
			@Override
			Intent buildIntentByParam(Context context, String param) {
				// Fallback for any sub-path no other prefix matches, e.g. foo/bar; the parameter
				// is ignored.
				Intent intent = new Intent(context, ProxyActivity.class);
				intent.setAction(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				return intent;
			}
		}		
		;

		public final String subPathPrefix;
		SchemeType(String subPathPrefix) {
			this.subPathPrefix = subPathPrefix;
		}

		public String getSubPath() {
			return subPathPrefix;
		}

		/**
		 * Returns null when StringUtils.isEmpty reports the sub-path empty, else the text after
		 * the prefix, trimmed: stamp/detail/ 42 gives 42. It assumes subPath starts with this
		 * type's prefix, as findSchemeTypeBySubPath ensures.
		 */
		String getParam(String subPath) {
			return StringUtils.isEmpty(subPath) ? null : subPath.substring(subPathPrefix.length()).trim();
		}

		abstract Intent buildIntentByParam(Context context, String param);

		Intent buildIntent(Context context, String subPath) {
			String param = getParam(subPath);
			if (AppConfig.isDebug()) LOG.info(String.format("SchemeType.buildIntent (%s, %s)", this, param));
			return buildIntentByParam(context, param);
		}

		
		/**
		 * Any non-null sub-path yields a type because the empty DEFAULT prefix matches every
		 * string; a null subPath throws here, and process catches and logs it.
		 */
		public static SchemeType findSchemeTypeBySubPath(String subPath) {
			for (SchemeType each : SchemeType.values()) {
				if (subPath.startsWith(each.subPathPrefix)) {
					return each;
				}
			}

			return DEFAULT;
		}

	}

	/**
	 * Taken from MainHandler at construction; used only to post the delayed scheme run.
	 */
	Handler handler;

	private SchemeDispatcher() {
		handler = MainHandler.handler;
	}

	public boolean isLineCameraScheme(String path) {

		if (StringUtils.isEmpty(path)) return false;

		for (String each : schemePrefixArray) {
			if (path.startsWith(each)) {
				return true;
			}
		}
		return false;
	}

	public void process(final Context context, final String path) {
		process(context, path, false);
	}

	public void process(final Context context, final String path, final boolean launchNewTask) {
		// When launchNewTask is true, FLAG_ACTIVITY_NEW_TASK goes on both the main-launch intent
		// and the scheme intent; otherwise no flag is added.
		final int flagsForIntent = launchNewTask ? Intent.FLAG_ACTIVITY_NEW_TASK : 0;

		try {
			if (AppConfig.isDebug()) LOG.info(String.format("SchemeDispatcher.process (%s, %s)", path, launchNewTask));

			final String subPath = getSubPath(path);
			final SchemeType type = SchemeType.findSchemeTypeBySubPath(subPath);

			// when the main screen was just launched in a new task, run the scheme after a short delay
			if (launchMainIfNotLoaded(context, type, flagsForIntent) && launchNewTask)
			{
				// launchMainIfNotLoaded is evaluated first, so main is started whenever needed,
				// even without launchNewTask; the scheme start is delayed by DELAY_FOR_NEW_TASK
				// milliseconds only when both conditions hold.
				handler.postDelayed(new Runnable() {
					public void run() {
						runScheme(context, subPath, type, flagsForIntent);
					}
				}, DELAY_FOR_NEW_TASK);

			} else {
				runScheme(context, subPath, type, flagsForIntent);
			}
		} catch (Exception ex) {
			// Any failure here, including a null path, is logged and swallowed; nothing reaches
			// the caller.
			LOG.warn("SchemeDispatcher.process error - ", ex);
		}
	}

	/**
	 * The loop has no break; with the prefixes listed, no prefix starts another, so at most one
	 * matches. A path with no known prefix is returned unchanged.
	 */
	private String getSubPath(String inputPath) {

		String path = inputPath;
		for (String each : schemePrefixArray) {
			if (inputPath.startsWith(each)) {
				path = inputPath.substring(each.length());
			}
		}
		return path;
	}
	
	/**
	 * Milliseconds between starting main in a new task and starting the scheme intent.
	 */
	static final int DELAY_FOR_NEW_TASK = 500;
	private void runScheme(Context context, String subPath, SchemeType type, int flagsForIntent) {
		try {
			if (AppConfig.isDebug()) LOG.info(String.format("SchemeDispatcher.runScheme (%s, %s)", subPath, type));

			// The caller's flags are added on top of those the type set, e.g. NEW_TASK plus
			// CLEAR_TOP.
			Intent intent = type.buildIntent(context, subPath);
			intent.addFlags(flagsForIntent);
			context.startActivity(intent);

			// Reached only if startActivity returns without throwing; it is called with the same
			// flags.
			CommonEventDispatcher.instance().onEntryActivityReady(context, flagsForIntent);

		} catch (Exception e) {
			LOG.warn(e);
		}
	}

	private boolean launchMainIfNotLoaded(Context context, SchemeType type, int flagsForIntent) {
		// Returns true only when it actually started the entry activity, which is what makes
		// process delay the scheme.
		if (!needToLaunchMain(type)) return false;
		
		if (AppConfig.isDebug()) LOG.info("SchemeDispatcher.launchMain");

		Intent intent = new Intent(context, ProxyActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.addFlags(flagsForIntent);
		context.startActivity(intent);
		return true;
	}

	// main must be launched unless a task of this app, other than the scheme activity, is already running
	private boolean needToLaunchMain(SchemeType type) {

		// DEFAULT already builds the same launcher intent itself, so starting main here would
		// start it twice.
		if (SchemeType.DEFAULT.equals(type)) return false;

		try {
			ComponentName schemeActivity = new ComponentName(context, SchemeActivity.class);

			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Up to 30 running tasks are scanned. The first task whose base activity is in this
			// package and is not the scheme activity means the app is already up; any exception
			// ends the scan and falls through to true.
			List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(30);
			for (ActivityManager.RunningTaskInfo task : taskList) {
				ComponentName cn = task.baseActivity;
				if (!cn.getPackageName().equals(context.getPackageName())) continue;
				if (cn.equals(schemeActivity)) continue; 

				if (AppConfig.isDebug()) LOG.info("SchemeDispatcher.needToLaunchMain return false => " + cn.getShortClassName());
				
				return false;
			}
		} catch (Exception e) {
		}

		return true;
	}
	
	static boolean needToLaunchShopForEdit() {
		// Unlike needToLaunchMain, this checks each task's top activity. These ComponentNames are
		// built outside the try, so a failure here propagates to the category builder and then to
		// runScheme.
		ComponentName[] componentNameArray = new ComponentName[] {
			new ComponentName(context, EditActivity.class),
			new ComponentName(context, CameraActivity.class),
		};
		
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(30);
			for (ActivityManager.RunningTaskInfo task : taskList) {
				ComponentName cn = task.topActivity;
				if (!cn.getPackageName().equals(context.getPackageName())) continue;
				// True as soon as one task of this package has the edit or camera screen on top;
				// no such task, or any exception during the scan, gives false.
				if (isActivityInCompoenentNames(cn, componentNameArray)) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		
		return false;
	}

	/**
	 * Linear scan by ComponentName equality, stopping at the first match; an empty array gives
	 * false.
	 */
	static boolean isActivityInCompoenentNames(ComponentName cn, ComponentName[] checkArray) {
		boolean result = false;
		for (ComponentName componentName : checkArray) {
			if (cn.equals(componentName)) {
				result = true;
				break;
			}
		}
		return result;
	}	
	
}
