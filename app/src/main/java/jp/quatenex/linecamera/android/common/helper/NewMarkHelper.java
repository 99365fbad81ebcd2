/*
 * Tracks which items carry a new mark and tells registered listeners when that state changes. A
 * single shared instance loads new-mark rows on the DB I/O executor. When the stored version code
 * differs from the installed one, it first inserts rows for items introduced after the old
 * version, runs file and locale migrations, and resets the per-type last-shown versions. The
 * loaded rows become the visible set plus a set of their types, which the query methods read.
 * Disabling a mark changes that set at once and deletes the rows in the background.
 */
package jp.quatenex.linecamera.android.common.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.PlatformUtils;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.common.android.utils.helper.ThreadingPolicy;
import jp.quatenex.linecamera.android.common.attribute.VersionAwareType;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.model.NewMarkType;
import jp.quatenex.linecamera.android.common.model.SettingTypeForNewmark;
import jp.quatenex.linecamera.android.common.preference.BasicPreference;
import jp.quatenex.linecamera.android.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.HandyPreference;
import jp.quatenex.linecamera.android.common.preference.LocaleType;
import jp.quatenex.linecamera.android.common.skin.SkinType;
import jp.quatenex.linecamera.android.edit.brush.BrushGridItem;
import jp.quatenex.linecamera.android.edit.brush.BrushTabType;
import jp.quatenex.linecamera.android.edit.filter.FilterModel;
import jp.quatenex.linecamera.android.edit.watermark.WatermarkType;
import jp.quatenex.linecamera.android.resource.dao.NewMarkDao;

public class NewMarkHelper {

	private static final LogObject LOG = new LogObject("njapp");

	/**
	 * Stays the immutable empty set until a load succeeds, so before then disableNewMark finds
	 * nothing to remove and returns false.
	 */
	private Set<NewMarkDao.NewMarkInfo> visibleNewMarkSet = Collections.emptySet();
	/**
	 * Derived from visibleNewMarkSet by updateNewMarkTypeSet, which has to run after every change
	 * to that set.
	 */
	private Set<NewMarkType> visibleNewMarkTypeSet = new HashSet<NewMarkType>();

	private boolean loaded;

	private Set<OnNewMarkUpdated> listenerSet = new HashSet<OnNewMarkUpdated>();

	/**
	 * Zero means the version has not been read yet; it is filled during the version update.
	 */
	private int appVersionCode;
	private static NewMarkHelper instance;
	private static Reference<Context> contextRef;

	public static String NEW_MARK_PREF = "newMarkConfig";
	public static String LAST_SHOWN_VERSION = "lastShownVersion";
	/**
	 * Initialized when the singleton is constructed and reads contextRef, so setContext has to be
	 * called before the first instance() call.
	 */
	HandyPreference newMarkPref = new HandyPreference(contextRef.get(), NEW_MARK_PREF, Context.MODE_PRIVATE);

	private NewMarkHelper() {
		super();
	}

	public static void setContext(Context context) {
		contextRef = new WeakReference<Context>(context);
	}

	public static NewMarkHelper instance() {
		if (instance == null) {
			instance = new NewMarkHelper();
		}
		return instance;
	}

	/**
	 * Only clears the flag; both sets keep their contents until the next
	 * runVersionUpdateIfNotLoaded reloads and replaces them.
	 */
	public void reset() {
		loaded = false;
	}

	private void updateNewMarkTypeSet() {
		visibleNewMarkTypeSet.clear();
		for (NewMarkDao.NewMarkInfo info : visibleNewMarkSet) {
			visibleNewMarkTypeSet.add(info.type);
		}
	}

	/**
	 * Reads the saved locale and writes it back through setLocale, but only when the default
	 * locale is not in use.
	 */
	public void migrationLanguageId() {
		BasicPreference pref = BasicPreferenceAsyncImpl.instance();
		if (!pref.isUseDefaultLocale()) {
			LocaleType localeType = pref.getLocale();
			pref.setLocale(localeType);
		}
	}

	/**
	 * When already loaded, listeners are notified at once with no reload; otherwise they are
	 * notified from the load task's onResult.
	 */
	public void runVersionUpdateIfNotLoaded() {
		if (isLoaded()) {
			notifyObserverList();		
		} else {
			buildTask().executeOnExecutor(ThreadingPolicy.DB_IO_EXECUTOR);			
		}
	}

	public void notifyObserverList() {
		Iterator<OnNewMarkUpdated> iter = listenerSet.iterator();
		while (iter.hasNext()) {
			OnNewMarkUpdated listener = iter.next();
			listener.onNewMarkUpdated();
		}
	}

	public HandyAsyncTaskEx buildTask() {
		return new HandyAsyncTaskEx(new VersionUpdateCommand());
	}

	private final class VersionUpdateCommand implements HandyAsyncCommandEx {
		/*
		 * 이 버전보다 오래된 버전에서 업데이트하는 경우,
		 * 마이스탬프를 cache => files 디렉토리로 이동한다.
		 */
		static final int MY_STAMP_CACHE_TO_FILES_MIGRATION_VERSION_CODE = 52;

		/**
		 * Opened when the command is built and closed in the finally block of the background work.
		 */
		DBContainer db = new DBContainer();
		private Set<NewMarkDao.NewMarkInfo> newMarkSet = new HashSet<NewMarkDao.NewMarkInfo>();

		@Override
		public boolean executeExceptionSafely() throws Exception {
			try {
				NewMarkDao newMarkDao = db.newMarkDao;
				newMarkSet.addAll(newMarkDao.getList());

				// If the value is still zero after initCurrentVersion, the package lookup failed.
				// The task then reports success with the rows read so far and skips all version
				// handling.
				if (appVersionCode == 0) {
					initCurrentVersion(contextRef.get());
					if (appVersionCode == 0) { // 버젼체크 예외
						return true;
					}
				}
				migrationLanguageId();

				BasicPreference pref = BasicPreferenceAsyncImpl.instance();
				int oldVersionCode = pref.getLatestVersionCode();
				// There are three cases: the same version does nothing, a stored 0 only records
				// the version, and any other value runs the upgrade. For example, with old 60 and
				// installed 63, every entry whose version code is above 60 gets a row, then
				// doMigration runs the locale step because 60 < 63.
				if (oldVersionCode == appVersionCode) {
					// NOP
				} else if (oldVersionCode == 0) { // 신규 설치의 경우
					pref.setLatestVersionCode(appVersionCode);	
				} else {
					// version code가 변경된 경우
					updateNewMarkDB(newMarkDao, oldVersionCode);
					doMigration(oldVersionCode);
					pref.setLatestVersionCode(appVersionCode);
					// appVersionCode 가 변경되었으므로, 각 newmark 별 마지막으로 보여진 버전 정보를 리셋한다.
					newMarkPref.preparePreference().edit().clear().commit();
					// Rereads the rows so the set includes the ones just inserted.
					newMarkSet.clear();
					newMarkSet.addAll(newMarkDao.getList());
				}
				return true;
			} finally {
				db.close();
			}
		}

		private void doMigration(int oldVersionCode) {
			// Each step runs only when the old version is below its threshold: an upgrade from 40
			// runs both steps, and an upgrade from 55 runs only the locale step.
			if (oldVersionCode < MY_STAMP_CACHE_TO_FILES_MIGRATION_VERSION_CODE) {
				renameDir(PlatformUtils.getInternalCacheDir(), PlatformUtils.getInternalFilesDir(), "mystamp");
				renameDir(PlatformUtils.getExternalCacheDir(), PlatformUtils.getExternalFilesDir(), "mystamp");
			}
			if (oldVersionCode < 63) {
				migrationLanguageId();
			}
		}

		/**
		 * Moves cacheDir/myStampDir to filesDir/myStampDir with File.renameTo. An existing
		 * destination or a missing source leaves both in place and writes a log line.
		 */
		private void renameDir(File cacheDir, File filesDir, String myStampDir) {
			File srcDir = new File(String.format("%s/%s", cacheDir.getAbsolutePath(), myStampDir));
			File destDir = new File(String.format("%s/%s", filesDir.getAbsolutePath(), myStampDir));
			if (destDir.exists()) {
				LOG.warn("destDir already exists");
			} else if (!srcDir.exists()) {
				LOG.info("no need to migrate " + srcDir);
			} else {
				srcDir.renameTo(destDir);
			}
		}

		@Override
		public void onResult(boolean result, Exception e) {
			if (result) {
				// The command's own set becomes the live set, so later removals edit it directly.
				visibleNewMarkSet = newMarkSet;
				updateNewMarkTypeSet();
			}
			// A false result leaves loaded false, so the next runVersionUpdateIfNotLoaded starts a
			// fresh load; listeners are notified either way.
			loaded = result;
			notifyObserverList();
		}
	};

	/**
	 * If the lookup fails, appVersionCode keeps its previous value, which is 0 on the first call.
	 */
	private void initCurrentVersion(Context context) {
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			LOG.warn(e);
		}
	}

	/**
	 * Each category adds rows for its entries whose version code is above oldVersionCode. Brushes
	 * use each tab's separator entries, keyed by sectionId.
	 */
	private void updateNewMarkDB(NewMarkDao newMarkDao, int oldVersionCode) {
		insertNewMarkAtVersionAware(newMarkDao, oldVersionCode, SettingTypeForNewmark.values(), NewMarkType.SETTING);
		insertNewMarkAtVersionAware(newMarkDao, oldVersionCode, SkinType.values(), NewMarkType.SKIN);
		insertNewMarkAtVersionAware(newMarkDao, oldVersionCode, FilterModel.values(), NewMarkType.FILTER);
		insertNewMarkAtVersionAware(newMarkDao, oldVersionCode, WatermarkType.values(), NewMarkType.WATERMARK);
		insertBrushNewMark(newMarkDao, oldVersionCode);
	}

	private void insertNewMarkAtVersionAware(NewMarkDao newMarkDao, int oldVersionCode, VersionAwareType[] values, NewMarkType newMarkType) {
		List<NewMarkDao.NewMarkInfo> list = new ArrayList<NewMarkDao.NewMarkInfo>();
		for (VersionAwareType value : values) {
			// The compare is strictly greater, so an entry whose version code equals
			// oldVersionCode gets no row.
			if (oldVersionCode < value.getVersionCode()) {
				list.add(new NewMarkDao.NewMarkInfo(value.getTypeId(), newMarkType));
			}
		}
		newMarkDao.insert(list);
	}

	private void insertBrushNewMark(NewMarkDao newMarkDao, int oldVersionCode) {
		List<NewMarkDao.NewMarkInfo> list = new ArrayList<NewMarkDao.NewMarkInfo>();
		for (BrushTabType type : BrushTabType.values()) {
			List<BrushGridItem> separatorList = type.getSeparatorList();
			for (BrushGridItem item : separatorList) {
				if (oldVersionCode < item.versionCode) {
					list.add(new NewMarkDao.NewMarkInfo(item.sectionId, NewMarkType.BRUSH));
				}
			}
		}
		newMarkDao.insert(list);
	}

	/**
	 * Builds a lookup key and relies on NewMarkInfo's equals and hashCode for the set lookup.
	 * Answers false until a load finishes and after reset.
	 */
	public boolean isNewMarkVisible(long id, NewMarkType type) {
		if (!loaded) {
			return false;
		}
		NewMarkDao.NewMarkInfo info = new NewMarkDao.NewMarkInfo(id, type);
		return visibleNewMarkSet.contains(info);
	}

	/**
	 * Does not check loaded; before the first load the type set is empty, so it answers false.
	 */
	public boolean isNewMarkVisible(NewMarkType type) {
		return visibleNewMarkTypeSet.contains(type);
	}

	/**
	 * Listeners are notified only when the mark was actually present.
	 */
	public void removeNewMark(long id, NewMarkType type) {
		if (disableNewMark(new NewMarkDao.NewMarkInfo(id, type))) {
			notifyObserverList();
		}
	}

	/**
	 * The in-memory set changes immediately, and the rows are deleted later on the DB executor. A
	 * failed delete only shows a temporary-error toast; the marks stay removed in memory. Returns
	 * whether anything was removed, without notifying listeners.
	 */
	public boolean disableNewMark(final List<NewMarkDao.NewMarkInfo> list) {
		if (visibleNewMarkSet.removeAll(list)) {
			updateNewMarkTypeSet();
			HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
				DBContainer db = new DBContainer();
				@Override
				public boolean executeExceptionSafely() throws Exception {
					db.newMarkDao.delete(list);
					return true;
				}

				@Override
				public void onResult(boolean result, Exception e) {
					// Closes the container after the delete, whatever its result.
					db.close();
					if (!result) {
						CustomToastHelper.showExceptionTemporalError(contextRef.get());
					}
				}
			});
			task.executeOnExecutor(ThreadingPolicy.DB_IO_EXECUTOR);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Unlike removeNewMark, this does not notify listeners.
	 */
	public void disableNewMark(int id, NewMarkType type) {
		NewMarkDao.NewMarkInfo newMarkInfo = new NewMarkDao.NewMarkInfo(id, type);
		disableNewMark(newMarkInfo);
	}
	
	/**
	 * For example, a type whose value is 3 gives the key lastShownVersion_3.
	 */
	private String getLastShownVersionKey(NewMarkType type) {
		return LAST_SHOWN_VERSION + "_" + type.value;
	}
	
	/**
	 * True while the type has a visible mark and its stored last-shown version is below the
	 * installed one; a missing key counts as 0. With version 63 and no key this stays true until
	 * clearNewMarkFirstShownAtThisVersion stores 63.
	 */
	public boolean isNewMarkFirstShownAtThisVersion(NewMarkType type) {
		return isNewMarkVisible(type) && newMarkPref.getInt(getLastShownVersionKey(type), 0) < appVersionCode;
	}
	
	public void clearNewMarkFirstShownAtThisVersion(NewMarkType type) {
		newMarkPref.putInt(getLastShownVersionKey(type), appVersionCode);
	}

	private boolean disableNewMark(NewMarkDao.NewMarkInfo newMarkInfo) {
		List<NewMarkDao.NewMarkInfo> list = new ArrayList<NewMarkDao.NewMarkInfo>();
		list.add(newMarkInfo);
		return disableNewMark(list);
	}

	public boolean isLoaded() {
		return loaded;
	}

	public interface OnNewMarkUpdated {
		public void onNewMarkUpdated();
	}

	/**
	 * Null is ignored. The HashSet keeps each listener once and gives no defined notification
	 * order.
	 */
	public void registerListener(OnNewMarkUpdated listener) {
		if (listener != null) {
			listenerSet.add(listener);
		}
	}

	public void unregisterListener(OnNewMarkUpdated listener) {
		if (listener != null) {
			listenerSet.remove(listener);
		}
	}
}
