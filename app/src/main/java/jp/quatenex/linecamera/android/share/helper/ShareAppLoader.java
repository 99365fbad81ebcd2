/*
 * Builds the lists of apps a user can share images or videos to, split into a selected list and a
 * deselected list. A single shared instance keeps a volatile map from package name to AppInfo.
 * That map is filled on a background executor by asking the package manager which activities
 * accept an ACTION_SEND of an image, and observers are notified when that task reports its result.
 * Adding an observer starts the first load. For images, load() orders the selected apps by the
 * package names saved as JSON in shared preferences, falling back to the fixed SNS list, while
 * video lists are queried fresh on each call. setContext must be called before any load or save
 * method, because they read the static context.
 */
package jp.quatenex.linecamera.android.share.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.common.android.utils.helper.ThreadingPolicy;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.tune.TuneLogger;
import jp.quatenex.common.android.utils.util.ObservableEx;
import jp.quatenex.linecamera.android.common.util.BusHolder;
import jp.quatenex.linecamera.android.share.model.AppInfo;
import jp.quatenex.linecamera.android.share.model.FixedShareableSNS;
import jp.quatenex.linecamera.android.share.model.IgnoredPackageTable;
import jp.quatenex.linecamera.android.share.model.ShareType;
import jp.quatenex.linecamera.android.share.util.ShareUtils;

public class ShareAppLoader extends ObservableEx{

    public static final LogObject LOG = new LogObject(ShareAppLoader.class.getSimpleName());
    
    public static final String IMAGE_TYPE = "image/*";
    
    public static final String VIDEO_TYPE = "video/mp4";
    
    private static final String PREF_KEY_SELECTED_LIST = "selectedList";
    
    private static final String PREFERENCE_FILE_NAME = "prefShareSendToEdit";
    
    /**
     * Created eagerly when the class is first used, so the constructor's bus registration happens
     * at that point and only once.
     */
    private static ShareAppLoader instance = new ShareAppLoader();
    
    /**
     * Static and shared by every method. Only getAppIconDrawable checks it for null; the load and
     * save paths call it directly, so it must be set first.
     */
    private static Context context;
    
    /**
     * Plain result holder: selectedList carries the chosen apps in display order, deselectedList
     * carries the rest.
     */
    public static class ShareApps {
        public List<AppInfo> selectedList = new ArrayList<AppInfo>();
        public List<AppInfo> deselectedList = new ArrayList<AppInfo>();
    }
    
    public static void setContext(Context context) {
        ShareAppLoader.context = context;
    }
    
    public static ShareAppLoader instance() {
        return instance;
    }
    
    private ShareAppLoader() {
        BusHolder.gBus.register(this);
    }
    
    /**
     * Set before the background task starts, so repeated loadIfNotLoaded or addObserver calls
     * during the first load do not start another one. refreshMapForAppIdAndInfo ignores this flag
     * and always reloads.
     */
    private boolean loadingStarted;
    
    public void loadIfNotLoaded() {
        if (!loadingStarted) {
            refreshMapForAppIdAndInfo();
        }
    }
    
    @Override
    public void addObserver(Observer observer) {
        // The observer is attached before the load can start, so it is already registered when
        // that load's notification fires.
        super.addObserver(observer);
        loadIfNotLoaded();
    }
    
    public void refreshMapForAppIdAndInfo() {
        loadingStarted = true;
        // The package query runs on the DB/IO executor rather than the caller's thread. onResult
        // then tells observers, who can call load() to read the map the task just swapped in.
        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            
            @Override
            public boolean executeExceptionSafely() throws Exception {
                loadMapForAppIdAndInfo(); 
                return true;
            }
            @Override
            public void onResult(boolean result, Exception exception) {
                notifyObserversWithChanged();
            }
            
        }).executeOnExecutor(ThreadingPolicy.DB_IO_EXECUTOR);
    }
    
    public Drawable getAppIconDrawable(String packageName) {     // 앱 패키지명을 넘겨받으면 해당 앱의 Icon을 가져오는 메소드 이다
        Drawable icon = null;
        // Returns null when there is no context, when the name is null or empty, or when the
        // package is not installed; the NameNotFoundException is only logged.
        if (context != null && packageName != null && !packageName.equals("")) {
            try {
                PackageManager packageManager = context.getPackageManager();
                icon = packageManager.getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                LOG.warn(e);
            }
        }
        return icon;
    }
    
    private List<String> loadSelectedListFromPreference() {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        // A missing key yields null, and Gson returns null for a null JSON string, which is what
        // routes into the fallback below.
        String strOnJson = pref.getString(PREF_KEY_SELECTED_LIST, null);
        Type collectionType = new TypeToken<List<String>>() {}.getType();
        Gson gson = new GsonBuilder().create();
        List<String> temp = gson.fromJson(strOnJson, collectionType);
        if (temp == null) {
            // no saved selection yet: fall back to the fixed SNS list
            FixedShareableSNS.refresh();
            temp = FixedShareableSNS.getListOfFixedShareableSNS();
        }
        return temp;
    }
    
    /**
     * Returns true only when the share type and package match a fixed SNS entry. In that case it
     * sends an NStat event whose area is the share-type prefix plus the entry's area, and a Tune
     * event chosen by type: IMAGE uses tuneImageEventId, any other type uses tuneVideoEventId.
     */
    public boolean sendEventIfNessary(ShareType shareType, String packageName) {
    	boolean needSendEvent = false;
    	FixedShareableSNS fixedShareableSNS = FixedShareableSNS.getFixedShareableSNS(shareType, packageName);
        
        if (fixedShareableSNS != null) {
        	needSendEvent = true;
	        NStatHelper.sendEvent(ShareUtils.getAreaCodePrefix(shareType) + fixedShareableSNS.nstatArea, fixedShareableSNS.nstatItem);
	        
	        int tuneAreaId = 0;
	    	if (shareType == ShareType.IMAGE) {
	    		tuneAreaId = fixedShareableSNS.tuneImageEventId;
	    	} else {
	    		tuneAreaId = fixedShareableSNS.tuneVideoEventId;
	    	}
	    	
	    	// An id of 0 means no Tune event is set for that type, so nothing is measured.
	    	if (tuneAreaId != 0) {
	    		TuneLogger.INSTACE.measureEvent(tuneAreaId);
	    	}
        }
        return needSendEvent;
    }
    
    /**
     * shareApps stays null for a type that matches neither case. IMAGE reads the cached map, while
     * VIDEO queries the package manager synchronously on the calling thread.
     */
    public ShareApps load(ShareType type) {
        ShareApps shareApps = null;
                
        switch (type) {
        case IMAGE:
            shareApps = load();   
            break;
            
        case VIDEO:
            shareApps = loadForVideo();
            break;
        }
        
        return shareApps;
    }
    
    private ShareApps loadForVideo() {
        List<AppInfo> tempVideoApp = new ArrayList<AppInfo>();
        PackageManager pm = context.getPackageManager();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.EMPTY);
        shareIntent.setType(VIDEO_TYPE);
        
        List<ResolveInfo> enableResolveList = pm.queryIntentActivities(shareIntent, PackageManager.GET_ACTIVITIES);
        int resolveSize = enableResolveList.size();
        
        for (int i = 0; i < resolveSize; i++) {
            ResolveInfo ri = enableResolveList.get(i);
            String packageName = ri.activityInfo.applicationInfo.packageName;
            // Packages listed in IgnoredPackageTable never appear in either list.
            if (!IgnoredPackageTable.isIgnored(packageName)) {
                tempVideoApp.add(new AppInfo(packageName, ri.activityInfo.applicationInfo.loadLabel(pm).toString()));
            }
        }
        
        ShareApps shareApps = new ShareApps();
        FixedShareableSNS.refresh();
        // The selected order follows effectiveVideoValues rather than query order. Each SNS entry
        // takes the first matching app and stops, so it adds at most one app.
        for (FixedShareableSNS sns : FixedShareableSNS.effectiveVideoValues) {
            for (AppInfo app : tempVideoApp) {
                if (sns.isEquals(app)) {
                    shareApps.selectedList.add(app);
                    break;
                }
            }
        }
        
        // Whatever was not picked above becomes deselected, keeping the package manager's order.
        for (AppInfo app : tempVideoApp) {
            if (!shareApps.selectedList.contains(app)) {
                shareApps.deselectedList.add(app);
            }
        }
        
        return shareApps;
    }
    
    /**
     * If the background load has not finished yet, the map is still empty, so both lists come back
     * empty.
     */
    public ShareApps load() {
        ShareApps allApps = new ShareApps();
        List<String> selectedList = loadSelectedListFromPreference();
        List<AppInfo> deselectedList = new ArrayList<AppInfo>(mapForAppIdAndInfo.values());
        // Selected order follows the saved order, and saved names missing from the map are
        // dropped. Example: saved [A, X] with map {A, B} gives selected [A] and deselected [B].
        for (String selectedItem : selectedList) {
            if (mapForAppIdAndInfo.containsKey(selectedItem)) {
                AppInfo selectedAppInfo = mapForAppIdAndInfo.get(selectedItem);
                allApps.selectedList.add(selectedAppInfo);
            }
        }

        // Because this iterates HashMap values, the deselected order is unspecified.
        for (int index = 0; index < deselectedList.size(); index++) {
            AppInfo appInfoTmp = deselectedList.get(index);
            if (!selectedList.contains(appInfoTmp.packageName)) {
                allApps.deselectedList.add(appInfoTmp);
            }
        }
        
        return allApps;
    }
    
    /**
     * store the package names of selectedList in preferences
     * @param selectedList
     */
    public void saveSelectedList(List<AppInfo> selectedList) {
        // Only package names are persisted; labels are rebuilt from the map on the next load.
        List<String> selectedPackageList = new ArrayList<String>();
        for(AppInfo appInfo : selectedList) {
            selectedPackageList.add(appInfo.packageName);
        }
        
        Gson gson = new GsonBuilder().create();
        String strOnJson = gson.toJson(selectedPackageList);
        
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(PREF_KEY_SELECTED_LIST, strOnJson);
        // apply writes to disk in the background, but SharedPreferences updates its in-memory copy
        // at once, so a following load in this process already sees the new list.
        edit.apply();
    }
    
    /**
     * Builds into a local map and assigns the volatile field only at the end, so a concurrent
     * load() sees either the old map or the complete new one, never a half-filled map.
     */
    public void loadMapForAppIdAndInfo() {
        final HandyProfiler prof = new HandyProfiler(LOG);
        try {
            HashMap<String, AppInfo> tempMap = new HashMap<String, AppInfo>();
            PackageManager pm = context.getPackageManager();
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.EMPTY);
            shareIntent.setType(IMAGE_TYPE);
            List<ResolveInfo> enableResolveList = pm.queryIntentActivities(shareIntent, PackageManager.GET_ACTIVITIES);
            int resolveSize = enableResolveList.size();
            tempMap.clear();
            for (int i = 0; i < resolveSize; i++) {
                ResolveInfo ri = enableResolveList.get(i);
                String packageName = ri.activityInfo.applicationInfo.packageName;
                if (false == IgnoredPackageTable.isIgnored(packageName)) {
                    tempMap.put(packageName, new AppInfo(packageName, ri.activityInfo.applicationInfo.loadLabel(pm).toString()));
                }
            }
            
            // check line play
            FixedShareableSNS linePlay = FixedShareableSNS.LINEPLAY;
            // LINEPLAY is added even if the query missed it, but only when its installed version
            // passes isSupportVersion. It replaces any entry the query produced for that package.
            AppInfo appInfo = getAppInfoIfSupportVersionInstalled(pm, linePlay.packageName, linePlay); 
            if (appInfo != null) {
                tempMap.put(linePlay.packageName, appInfo);
            }
            
            mapForAppIdAndInfo = tempMap;
        } finally {
            // The timing is logged even if the query throws.
            prof.tockWithDebug("loadMapForAppIdAndInfo-true");
        }
    }
    
    /**
     * Returns null when the package is not installed or its versionName is not supported.
     */
    private AppInfo getAppInfoIfSupportVersionInstalled(PackageManager pm, String targetPackageName, 
            FixedShareableSNS target) {
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(targetPackageName, 
                    PackageManager.GET_META_DATA);
            if (target.isSupportVersion(pi.versionName)) {
                String appName = pi.applicationInfo.loadLabel(pm).toString();
                return new AppInfo(targetPackageName, appName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        return null;
    }
    
    /**
     * Starts as an empty map, so image lists are empty until the first background load assigns the
     * real one.
     */
    private volatile Map<String, AppInfo> mapForAppIdAndInfo = Collections.emptyMap();
}
