/*
 * Carries the location of a saved image between components as a Parcelable, writing the directory
 * as a path string and the other fields in a fixed order.
 */
package jp.quatenex.linecamera.android.common.util;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * Where a saved image goes: its directory, full path, file name for the album and, once
 * registered, its content Uri.
 */
public class PathInfo implements Parcelable {
    public File dir;
    public String path;
    public String titleForAlbum;
    public Uri uri;

    public PathInfo() {
    }

    public PathInfo(File dir, String path, String titleForAlbum) {
        this.dir = dir;
        this.path = path;
        this.titleForAlbum = titleForAlbum;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them: directory, path, album title,
     * Uri. A null directory path stays null instead of becoming a File.
     */
    protected PathInfo(Parcel in) {
        String dirPath = in.readString();
        dir = dirPath == null ? null : new File(dirPath);
        path = in.readString();
        titleForAlbum = in.readString();
        uri = in.readParcelable(Uri.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(dir == null ? null : dir.getPath());
        dest.writeString(path);
        dest.writeString(titleForAlbum);
        dest.writeParcelable(uri, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field to rebuild PathInfo objects and arrays from a Parcel.
     */
    public static final Creator<PathInfo> CREATOR = new Creator<PathInfo>() {
        @Override
        public PathInfo createFromParcel(Parcel in) {
            return new PathInfo(in);
        }

        @Override
        public PathInfo[] newArray(int size) {
            return new PathInfo[size];
        }
    };
}
