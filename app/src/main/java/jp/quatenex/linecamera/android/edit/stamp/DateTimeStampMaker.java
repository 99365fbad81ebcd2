/*
 * Builds the list of files a date/time stamp needs, turns the picked values into one Calendar, and
 * asks the stamp's downloader for the image. The downloader then calls Buildable, which makes sure
 * every file is in the file cache before drawing. Buildable draws on a copy of the base image,
 * writing one text per DateTimeFont entry. The same Calendar and hour type are used from the
 * request through to the drawing, so each entry shows the same moment.
 */
package jp.quatenex.linecamera.android.edit.stamp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.ImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import jp.quatenex.common.android.image.CancelledAware;
import jp.quatenex.common.android.image.DirectDownloadSupportFileCacher;
import jp.quatenex.common.android.image.ImageBuildableFromList;
import jp.quatenex.common.android.image.ImageBuilder;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.resource.model.DownloadType;
import jp.quatenex.linecamera.android.resource.model.font.DateTimeFont;
import jp.quatenex.linecamera.android.resource.model.stamp.Stamp;

/**
 * Draws a date or time stamp: the stamp's base image with the picked date or time written on it
 * by each of its DateTimeFont entries (format, place, height, angle and font file). The base
 * image and the fonts are fetched through the stamp downloader, which hands the drawn image to
 * the image view's download listener.
 */
public class DateTimeStampMaker {

    /** The font files a date stamp needs besides its image. */
    public static List<String> getFontUrlList(List<DateTimeFont> details) {
        List<String> list = new ArrayList<String>();
        // A null details list gives an empty list. The list check drops repeats, so a font shared
        // by several entries is fetched only once.
        if (details != null) {
            for (DateTimeFont detail : details) {
                String url = detail.getImageUrl();
                if (!list.contains(url)) {
                    list.add(url);
                }
            }
        }
        return list;
    }

    public void make(ImageView imageView, Stamp stamp, DateTimeProperties properties) {
        List<String> urlList = new ArrayList<String>();
        // The base image goes first: Buildable reads index 0 as the image to draw on, and treats
        // everything after it as fonts.
        urlList.add(stamp.getImageUrl());
        urlList.addAll(getFontUrlList(stamp.details));
        Calendar calendar = toCalendar(properties);
        // Stamps of the MANUAL download type are read from the local location; all others are read
        // from the remote one.
        ResourceType.LocationType location = stamp.getDownloadType() == DownloadType.MANUAL
                ? ResourceType.LocationType.LOCAL : ResourceType.LocationType.REMOTE;
        ImageDownloader downloader = ResourceType.STAMP.getOrigImageDownloader(location);
        // Adding the picked moment in milliseconds gives each date or time its own uri, so a drawn
        // image is not mixed up with one drawn for another moment.
        String uri = stamp.getImageUrl() + "#" + calendar.getTimeInMillis();
        downloader.download(uri, imageView, new ImageBuilder(new Buildable(stamp, calendar, properties.hourType), urlList));
    }

    /** A date picks its day at noon; a time keeps today with the picked hour and minute. */
    static Calendar toCalendar(DateTimeProperties properties) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (properties.isTime) {
            // Converts the 12-hour clock to HOUR_OF_DAY. For example, AM 12 gives 0, PM 3 gives
            // 15, and PM 12 stays 12. With NONE the hour is used as it is.
            int hour = properties.hour;
            if (properties.hourType == HourType.AM && hour == 12) {
                hour = 0;
            } else if (properties.hourType == HourType.PM && hour < 12) {
                hour += 12;
            }
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, properties.minute);
        } else {
            // Calendar months start at 0, so a picked month 5 is stored as 4.
            calendar.set(properties.year, properties.month - 1, properties.day, 12, 0);
        }
        return calendar;
    }

    /** The text of one DateTimeFont entry, e.g. "yyyy.MM.dd" gives "2026.12.16". */
    static String formatText(DateTimeFont detail, Calendar calendar) {
        String format = detail.format == null ? "yyyy.MM.dd" : detail.format;
        return new SimpleDateFormat(format, Locale.ENGLISH).format(calendar.getTime());
    }

    private static class Buildable implements ImageBuildableFromList {
        private final Stamp stamp;
        private final Calendar calendar;
        private final HourType hourType;

        Buildable(Stamp stamp, Calendar calendar, HourType hourType) {
            this.stamp = stamp;
            this.calendar = calendar;
            this.hourType = hourType;
        }

        @Override
        public SafeBitmap getNotNullSafeBitmapFromCache(String uri, CancelledAware cancelledAware, List<String> uriArray,
                                                        DirectDownloadSupportFileCacher cacher) {
            // Every file must already be a cached file or be downloaded now. On a cancel or a
            // failed download, the result is a SafeBitmap that holds only the uri and has no
            // image.
            for (String url : uriArray) {
                if (cancelledAware != null && cancelledAware.cancelled()) {
                    return new SafeBitmap(uri);
                }
                if (!cacher.existsAsFile(url) && !cacher.downloadToFile(url, cancelledAware)) {
                    return new SafeBitmap(uri);
                }
            }
            // Index 0 is the stamp image that make put first in the list.
            SafeBitmap base = cacher.getNotNullSafeBitmapFromCache(uriArray.get(0), cancelledAware, null);
            if (base == null || base.getBitmap() == null) {
                return new SafeBitmap(uri);
            }
            // Drawing happens on a mutable ARGB_8888 copy, and the cached base is released once
            // the copy exists.
            Bitmap bitmap = base.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
            base.release();
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            for (DateTimeFont detail : stamp.details) {
                String fontPath = cacher.getFilePathFromUrl(detail.getImageUrl());
                Typeface typeface = Typeface.DEFAULT;
                // If the font file path is missing or is not a file, the text is drawn with the
                // default typeface.
                if (fontPath != null && new File(fontPath).isFile()) {
                    typeface = Typeface.createFromFile(fontPath);
                }
                paint.setTypeface(typeface);
                // The text size is at least 1, so an entry with a zero or negative height still
                // has a valid size.
                paint.setTextSize(Math.max(1, detail.height));
                String text = formatText(detail, calendar);
                // The AM/PM suffix is added only when the entry's format contains a lowercase "h"
                // (12-hour). A 24-hour "HH" format gets no suffix.
                if (hourType != HourType.NONE && detail.format != null && detail.format.contains("h")) {
                    text = text + (hourType == HourType.AM ? " AM" : " PM");
                }
                canvas.save();
                // The rotation is around the entry's position. Save and restore keep each entry's
                // rotation from affecting the next one.
                canvas.rotate(detail.angle, detail.xPosition, detail.yPosition);
                // drawText places the baseline, so shifting it down by the height puts the text
                // just below yPosition.
                canvas.drawText(text, detail.xPosition, detail.yPosition + detail.height, paint);
                canvas.restore();
            }
            return new SafeBitmap(bitmap, uri);
        }
    }
}
