/*
 * Wires up application-wide dependencies at startup from one Context. It registers
 * business-object, cache and download-service implementations in the shared BeanContainer under
 * their interface types. It hands the Context or its Resources to a long list of static holders.
 * Last, it runs the migration and GTM checks once those holders are set. Code that later looks up
 * these beans or uses the static holders depends on populate having run first.
 */
package jp.quatenex.linecamera.android.resource.helper;

import android.content.Context;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.model.DeviceInfo;
import jp.quatenex.common.android.utils.util.NetworkUtils;
import jp.quatenex.common.android.utils.util.ResourceUtil;
import jp.quatenex.linecamera.android.common.controller.SchemeDispatcher;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.gtm.GTMPreference;
import jp.quatenex.linecamera.android.common.helper.NewMarkHelper;
import jp.quatenex.linecamera.android.common.migration.MigrationHelper;
import jp.quatenex.linecamera.android.common.migration.MigrationPreference;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.BeautyTooltipPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.CameraPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.CameraStatePreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.EditPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.FilterPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.GalleryPreference;
import jp.quatenex.linecamera.android.common.preference.SavePreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.TooltipPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.push.PushRegisterEx;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.strategy.DeviceStrategy;
import jp.quatenex.linecamera.android.common.util.LocationUtil;
import jp.quatenex.linecamera.android.resource.bo.FontOverviewBo;
import jp.quatenex.linecamera.android.resource.bo.FontOverviewBoImpl;
import jp.quatenex.linecamera.android.resource.bo.FrameOverviewBo;
import jp.quatenex.linecamera.android.resource.bo.FrameOverviewBoImpl;
import jp.quatenex.linecamera.android.resource.bo.StampOverviewBo;
import jp.quatenex.linecamera.android.resource.bo.StampOverviewBoImpl;
import jp.quatenex.linecamera.android.resource.model.stamp.StampSectionSummary;
import jp.quatenex.linecamera.android.resource.net.EtagPreference;
import jp.quatenex.linecamera.android.resource.net.JsonWithEtagCacher;
import jp.quatenex.linecamera.android.resource.net.JsonWithEtagCacherImpl;
import jp.quatenex.linecamera.android.resource.net.SuffixedUrlBuilder;
import jp.quatenex.linecamera.android.resource.service.FontDownloadService;
import jp.quatenex.linecamera.android.resource.service.FontDownloadServiceImpl;
import jp.quatenex.linecamera.android.resource.service.FrameSectionDownloadService;
import jp.quatenex.linecamera.android.resource.service.FrameSectionDownloadServiceImpl;
import jp.quatenex.linecamera.android.resource.service.StampSectionDownloadService;
import jp.quatenex.linecamera.android.resource.service.StampSectionDownloadServiceImpl;
import jp.quatenex.linecamera.android.share.helper.ShareAppLoader;

public class BeanPopulater {
	/**
	 * Holds the single container instance from BeanContainerImpl, which is also where registered
	 * beans are looked up.
	 */
	static BeanContainer container = BeanContainerImpl.instance();

	protected static final LogObject LOG = new LogObject("njapp");

	/**
	 * Each call builds and registers fresh instances, so a repeated call replaces the registered
	 * beans with new objects.
	 */
	public static void populate(Context context) {

		if (AppConfig.isDebug()) {
			LOG.info("== BeanPopulater.populate");
		}

        // setup dependency
		DBContainer.setContext(context);
		container.registerBean(StampOverviewBo.class, new StampOverviewBoImpl());
		container.registerBean(FrameOverviewBo.class, new FrameOverviewBoImpl());
		container.registerBean(FontOverviewBo.class, new FontOverviewBoImpl());

		// The same EtagPreference instance is registered as a bean and passed into the cacher, so
		// both work with one object.
		EtagPreference etagPreference = new EtagPreference(context);
		container.registerBean(EtagPreference.class, etagPreference);
		JsonWithEtagCacherImpl jsonWithEtagCacher = new JsonWithEtagCacherImpl(etagPreference);
		// The cache directory is set before the cacher is registered, so anything that looks it up
		// gets it already configured.
		jsonWithEtagCacher.setTopCacheDir("/json");
		container.registerBean(JsonWithEtagCacher.class, jsonWithEtagCacher);

		// The download services receive the Context in their constructors rather than through a
		// static setter.
		container.registerBean(StampSectionDownloadService.class, new StampSectionDownloadServiceImpl(context));
		container.registerBean(FrameSectionDownloadService.class, new FrameSectionDownloadServiceImpl(context));
		container.registerBean(FontDownloadService.class, new FontDownloadServiceImpl(context));


        // Static setters: each class keeps the Context for later use, so these calls must come
        // before those classes are used elsewhere.
        SchemeDispatcher.setContext(context);
	    ResType.setContext(context);
	    AppPreferenceAsyncImpl.setContext(context);
	    CameraPreferenceAsyncImpl.setContext(context);
	    SavePreferenceAsyncImpl.setContext(context);
	    EditPreferenceAsyncImpl.setContext(context);
	    FilterPreferenceAsyncImpl.setContext(context);
	    TooltipPreferenceAsyncImpl.setContext(context);
	    BeautyTooltipPreferenceAsyncImpl.setContext(context);
	    CameraStatePreferenceAsyncImpl.setContext(context);
	    SuffixedUrlBuilder.setContext(context);
	    LocationUtil.setContext(context);
	    NetworkUtils.setContext(context);
	    PushRegisterEx.setContext(context);
	    NewMarkHelper.setContext(context);
	    DeviceInfo.setContext(context);

	    // ResourceUtil and StampSectionSummary take the Resources object taken from the Context
	    // rather than the Context itself.
	    ResourceUtil.setResources(context.getResources());
	    StampSectionSummary.init(context.getResources());
	    ShareAppLoader.setContext(context);
	    GalleryPreference.setContext(context);
	    MigrationPreference.setContext(context);
	    GTMPreference.setContext(context);

	    // These checks run only after every holder above, including MigrationPreference and
	    // GTMPreference, has received its Context.
	    MigrationHelper.checkMigration();
	    GTMPreference.checkAndUpdate();

		if (AppConfig.isDebug()) {
			// Debug builds log the memory strategy chosen by DeviceStrategy.
			LOG.info("MemoryStrategy = " + DeviceStrategy.strategy);
		}
	}

}
