/*
 * Builds and posts a push notification from a NotiParams. It downloads a large icon and, on Jelly
 * Bean and later, a big picture from the CDN under the push/ path, retrying each download. Each
 * image is scaled and the code falls back to the app icon, or to big-text style, when a download
 * yields nothing. Tapping the notification starts StartActivityDispatchService with the clickEnd
 * value as an extra. Every notification uses the same ID, so a new one replaces the one before it.
 * Downloads block and can sleep for tens of seconds, so generateNotificationForPush must run off
 * the main thread.
 */
package jp.quatenex.linecamera.android.common.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.model.BaseModel;
import jp.quatenex.common.android.utils.util.BitmapEx;
import jp.quatenex.common.android.utils.util.BitmapFactoryEx;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.util.FileDownloader;
import jp.quatenex.linecamera.android.resource.helper.ServerTypeHelper;

public class NotificationUtil {
	
	/**
	 * Image fields hold file names relative to the CDN push path, not full URLs; a null name skips
	 * that download, and an empty title is later overwritten in place with the app name.
	 */
	public static class NotiParams  extends BaseModel {
		public String title;
		public String message;
		public String statusIconUrl;
		public String bigPicture640Url;
		public String bigPicture320Url;
		public String clickEnd;
	}
	
	/**
	 * Only in debug builds, fills fixed sample values and runs the real generation path on a
	 * one-off background thread; shutdown right after execute still lets the queued task run, then
	 * the thread ends.
	 */
	public static void testGenerateNotificationAsync(final Context context, String subUrl) {

		final NotiParams params = new NotiParams();
		params.title = "title";
		params.message = "message" + "\ntest1\ntest2\ntest3\n12312454534535304698340683054304358908543043038" + "sdfsf ";
		params.statusIconUrl = "iconFileKo1378295125577.png";
		params.bigPicture640Url = "bigIconFileKo1378295125577.png_640.jpg";
		params.bigPicture320Url = "bigIconFileKo1378295125577.png_320.jpg";
		params.clickEnd = subUrl;
		
		if(AppConfig.isDebug()) {
			ScheduledExecutorService scheduledThreadPool = Executors.newSingleThreadScheduledExecutor();
			scheduledThreadPool.execute(new Runnable() {
				
 				@Override
				public void run() {
					generateNotificationForPush(context, params);
				}
			});
			scheduledThreadPool.shutdown();
		}
	}
	

	/**
	 * One fixed ID for every push, so posting a new notification replaces any earlier one still
	 * shown.
	 */
	private static final int NOTIFICATION_ID_STAMP = 0;
	/**
	 * Compared with the screen's shorter side: 720 x 1280 gives 720 > 640 and picks the 640 image,
	 * while 480 x 800 gives 480 and picks the 320 image; exactly 640 also picks 320.
	 */
	private static final int HIGH_RESOLUSION_PIVOT = 640;
	
	public static final String FRAME_SHOP_SUB_URL = "frame/category/SHOP";
	public static final String STAMP_SHOP_SUB_URL = "stamp/category/SHOP";
	private static final String PUSH_STAMP_SUB_URL = "push/";
	private static final LogObject LOG = PushUtilities.LOG;
	

	/**
	 * Blocks the calling thread: each image download can take three attempts with two 30-second
	 * waits, so two failing images cost about two minutes before anything is posted.
	 */
	public static void generateNotificationForPush(Context context, NotiParams params) {
		if(AppConfig.isDebug())
			LOG.info("===== NotificationUtil.generateNotificationForPush " + params);

		Intent notificationIntent = new Intent(context, StartActivityDispatchService.class);
		notificationIntent.putExtra("clickEnd", params.clickEnd);
		
		// Request code 0 and the same target service mean each new PendingIntent matches the
		// previous one; cancel-current drops the old one, update-current rewrites its clickEnd
		// extra.
		int flagPendingIntent = 0;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			flagPendingIntent = PendingIntent.FLAG_CANCEL_CURRENT;
		else
			flagPendingIntent = PendingIntent.FLAG_UPDATE_CURRENT;
		// From Android 12 a PendingIntent must say whether it is mutable; this one is never changed.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			flagPendingIntent |= PendingIntent.FLAG_IMMUTABLE;
		
		PendingIntent contentIntent = PendingIntent.getService(context, 0, notificationIntent, flagPendingIntent);
		Bitmap bigIcon = null;
		if(params.statusIconUrl != null)
			bigIcon = downloadBitmapAndRetry(ServerTypeHelper.getCDNServer() + PUSH_STAMP_SUB_URL + params.statusIconUrl);

		// Scaling runs before the fallback, so the bundled app icon below is used at its own size.
		bigIcon = resizeBigIconBitmapIfNecessary(context, bigIcon);
		
		if(bigIcon == null)
			bigIcon = BitmapFactoryEx.decodeResource(context.getResources(), R.mipmap.icon);
		
		if(TextUtils.isEmpty(params.title)) {
			// This writes into the caller's params object, not a copy.
			params.title = context.getString(R.string.app_name);
		}
		
		Notification notification = null;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // only supported on jelly bean and above
			
			Bitmap bigPicture = null;
			if(getScreenDisplayWidth(context) > HIGH_RESOLUSION_PIVOT) {
				if(params.bigPicture640Url != null)
					bigPicture = downloadBitmapAndRetry(ServerTypeHelper.getCDNServer() + PUSH_STAMP_SUB_URL + params.bigPicture640Url);
			} else {
				if(params.bigPicture320Url != null)
					bigPicture = downloadBitmapAndRetry(ServerTypeHelper.getCDNServer() + PUSH_STAMP_SUB_URL + params.bigPicture320Url);
			}
			
			// Scaled toward the screen's shorter side, the same value used to pick 640 or 320.
			bigPicture = resizeBigPictureBitmapIfNecessary(context, bigPicture);
			
			// A missing name or three failed downloads both leave bigPicture null, giving a
			// text-only expanded view.
			if(bigPicture == null) {
				notification = makeBigTextNotification(context, contentIntent, params.title, params.message, R.drawable.status_bar_icon, bigIcon);
			} else {
				notification = makeBigPictureNotification(context, contentIntent, params.title, params.message, R.drawable.status_bar_icon, bigIcon, bigPicture);
			}
		} else {
			// Below Jelly Bean no big picture is downloaded at all.
			notification = makeBigTextNotification(context, contentIntent, params.title, params.message, R.drawable.status_bar_icon, bigIcon);
		}
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID_STAMP, notification);
	}
	
	/**
	 * The ticker joins title and message with a space, e.g. "Sale" and "Now on" give "Sale Now
	 * on"; a null or empty message leaves just the title, and the message also becomes the summary
	 * line under the picture.
	 */
	private static Notification makeBigPictureNotification(
			Context context,
			PendingIntent contentIntent, String title, String message, int smallIcon, Bitmap bigIcon, Bitmap bigPicture) {

		String tickerText = title;
		if(!TextUtils.isEmpty(message)) {
			tickerText += " " + message;
		}

		NotificationCompat.BigPictureStyle bpictureStyle = new NotificationCompat.BigPictureStyle();
		bpictureStyle.bigPicture(bigPicture);
		bpictureStyle.setSummaryText(message);
		bpictureStyle.setBigContentTitle(title);
		
		NotificationCompat.Builder noti = new NotificationCompat.Builder(context)
		.setAutoCancel(true) // to clear notification automatically when user click it
		.setContentIntent(contentIntent)
		.setContentTitle(title)
		.setContentText(message)
		.setTicker(tickerText)
		.setSmallIcon(smallIcon)
		.setLargeIcon(bigIcon)
		.setStyle(bpictureStyle);

		
		return noti.build();
	}

	/**
	 * Same ticker rule as the big-picture variant; the full message is also set as the expanded
	 * big text so multi-line messages are not cut to one line.
	 */
	private static Notification makeBigTextNotification(
			Context context,
			PendingIntent contentIntent, String title, String message, int smallIcon, Bitmap bigIcon) {

		String tickerText = title;
		if(!TextUtils.isEmpty(message)) {
			tickerText += " " + message;
		}
		
		NotificationCompat.BigTextStyle btextStyle = new NotificationCompat.BigTextStyle();
		btextStyle.bigText(message);
		
		NotificationCompat.Builder noti = new NotificationCompat.Builder(context)
		.setAutoCancel(true) // to clear notification automatically when user click it
		.setContentIntent(contentIntent)
		.setContentTitle(title)
		.setContentText(message)
		.setTicker(tickerText)
		.setSmallIcon(smallIcon)
		.setLargeIcon(bigIcon)
		.setStyle(btextStyle);
		
		Notification notification = noti.build();
		// Below Honeycomb the built notification's own content view gets the large icon bitmap
		// written into its standard icon slot.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			notification.contentView.setImageViewBitmap(android.R.id.icon, bigIcon);
		}
		return notification;
	}
	
	/**
	 * Target size is the smaller of the system large-icon width and height on Honeycomb and later,
	 * otherwise the app's own dimension; a null bitmap passes through unchanged.
	 */
	private static Bitmap resizeBigIconBitmapIfNecessary(Context context, Bitmap bitmap) {
		
		if(bitmap != null) {
			int iconSize = 0;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				iconSize = Math.min(
						context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
						context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height));
			} else {
				iconSize = context.getResources().getDimensionPixelSize(R.dimen.notification_icon_size);
			}
			
			bitmap = BitmapEx.scaleGracefully(bitmap, iconSize, true);
		}
		return bitmap;
	}
	
	private static Bitmap resizeBigPictureBitmapIfNecessary(Context context, Bitmap bitmap) {
		
		if(bitmap != null) {
			int iconSize = getScreenDisplayWidth(context);
			bitmap = BitmapEx.scaleGracefully(bitmap, iconSize, true);
		}
		return bitmap;
	}
	
	/**
	 * Returning the smaller side makes the result independent of orientation: 1080 x 1920 and 1920
	 * x 1080 both give 1080.
	 */
	private static int getScreenDisplayWidth(Context context) {
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

    	Point size = new Point();
    	display.getSize(size);
    	
    	return Math.min(size.x, size.y);
	}
	
	/**
	 * Up to three attempts with a 30-second sleep after the first and second failures only;
	 * returns the first non-null bitmap, or null when all three fail.
	 */
	private static Bitmap downloadBitmapAndRetry(String url) {

		Bitmap bitmap = null;
		final int maxRetryCount = 3;
		for(int retrycount = 0; retrycount < maxRetryCount; ++retrycount) {
			bitmap = FileDownloader.downloadBitmap(url);
			if(bitmap != null)
				break;

			if(retrycount < maxRetryCount - 1) {
				LOG.debug("downloadBitmap retry " + retrycount);
				SystemClock.sleep(30000); //retry after 30 seconds
			}
		}

		return bitmap;
	}
}
