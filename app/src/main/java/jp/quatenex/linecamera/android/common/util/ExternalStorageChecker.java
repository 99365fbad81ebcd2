/*
 * Finds writable storage roots and gives each a display label. From KitKat on, the roots come from
 * a reflective getExternalFilesDirs call; on older devices /proc/mounts and vold.fstab are parsed,
 * and only mount points listed in both are kept. Candidates that are not writable directories are
 * then dropped and the rest are copied into the paths and labels arrays. On KitKat and later both
 * arrays are then cut down to their first entry. mMounts is the working list shared by these steps
 * and is cleared at the end of each run.
 */
package jp.quatenex.linecamera.android.common.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Scanner;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;

public class ExternalStorageChecker {

    private static final LogObject LOG = new LogObject("ExternalStorageChecker");
    private ArrayList<String> mMounts = new ArrayList<String>();
    private ArrayList<String> mVold = new ArrayList<String>();
    private String[] paths;
    private String[] labels;

    private Context context;

    public ExternalStorageChecker(Context context) {
        this.context = context;
    }

    private static void log(String s) {
        if (s != null) {
            LOG.debug(s);
        }
    }

    /**
     * True on API 19 (KitKat) and above. This switches discovery to the context method and trims
     * the results to primary storage.
     */
    public static boolean isExternalStorageBlocked() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Order matters: discovery fills mMounts, verification filters it, setProperties copies it
     * into the arrays and clears it, and the policy then trims the arrays.
     */
    public String[] determineStorageOptions() {
        if (!checkStoragePathsOnContextMethod()) {
            checkStoragePathsOnSystemFile();
        }
        verifyMountsList();
        setProperties();
        setInternalPolicy();
        return paths;
    }

    private void setInternalPolicy() {
        if (isExternalStorageBlocked()) {
            if (paths != null && paths.length > 1) {
                // paths[0] is the primary storage, because every discovery path adds it to mMounts
                // first.
                paths = new String[]{paths[0]};
            }
            if (labels != null && labels.length > 1) {
                labels = new String[]{labels[0]};
            }
        }
    }

    /**
     * Returns false before KitKat, which makes the caller fall back to the system files. It also
     * returns false when the reflective call fails.
     */
    private boolean checkStoragePathsOnContextMethod() {
        if (!isExternalStorageBlocked()) {
            return false;
        }
        String primaryStorage = getExternalStorageDirectory();
        log("primaryStorage:" + primaryStorage);
        if (StringUtils.isNotBlank(primaryStorage)) {
            mMounts.add(primaryStorage);
        }
        if (context == null) {
            return false;
        }
        Class<?> cls = context.getApplicationContext().getClass();
        if (cls == null) {
            return false;
        }
        try {
            Method method = cls.getMethod("getExternalFilesDirs", String.class);
            // Invoked with a null type, which asks for the app's base external files directories
            // on every storage volume.
            File[] dirs = (File[]) method.invoke(context, (Object) null);
            for (File storage : dirs) {
                if (storage != null) {
                    String storagePath = getSdcardRootDirectory(storage.getAbsolutePath());
                    // Skips directories under primary storage, since primary storage is already in
                    // the list.
                    if (primaryStorage != null && storagePath.startsWith(primaryStorage)) {
                        continue;
                    }
                    log("put storage:" + storagePath);
                    mMounts.add(storagePath);
                }
            }
            return true;
        } catch (Exception e) {
            LOG.warn(e);
            return false;
        }
    }

    // Cuts the app-specific "/Android/data" part off to get the storage root, keeping the original case.
    private String getSdcardRootDirectory(String rawpath) {
        // Example: "/storage/ABCD-1234/Android/data/pkg/files" becomes "/storage/ABCD-1234". Paths
        // without that segment are returned unchanged.
        String midPath = "/Android/data".toLowerCase();
        if (rawpath != null) {
            String lowerPath = rawpath.toLowerCase();
            if (lowerPath.contains(midPath)) {
                int index = lowerPath.indexOf(midPath);
                rawpath = rawpath.substring(0, index);
            }
        }
        return rawpath;
    }

    private void checkStoragePathsOnSystemFile() {
        readMountsFile();
        readVoldFile();
        compareMountsWithVold();
    }

    private String getExternalStorageDirectory() {
        File externalFile = Environment.getExternalStorageDirectory();
        return externalFile == null ? null : externalFile.getAbsolutePath();
    }

    /**
     * Exceptions are only printed, so an unreadable /proc/mounts leaves just the primary storage
     * in the list.
     */
    private void readMountsFile() {
        String externalStorage = getExternalStorageDirectory();
        if (StringUtils.isNotBlank(externalStorage)) {
            mMounts.add(externalStorage);
        }
        Scanner scanner = null;
        try {
            scanner = new Scanner(new File("/proc/mounts"));
            while (scanner.hasNext()) {
                String line = scanner.nextLine();
                if (line.startsWith("/dev/block/vold/")) {
                    // For a line like "/dev/block/vold/179:1 /mnt/extSdCard vfat rw", field 1 is
                    // the mount point "/mnt/extSdCard". The split is on single spaces or tabs.
                    String[] lines = line.split(" |\t");
                    String mount = lines[1];
                    // Skips /mnt/sdcard and any entry already in the list.
                    if ((!mount.equals("/mnt/sdcard")) && (!mMounts.contains(mount))) {
                        mMounts.add(mount);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
    }

    private void readVoldFile() {

        String externalStorage = getExternalStorageDirectory();
        if (StringUtils.isNotBlank(externalStorage)) {
            mVold.add(externalStorage);
        }
        Scanner scanner = null;
        try {
            scanner = new Scanner(new File("/system/etc/vold.fstab"));
            while (scanner.hasNext()) {
                String line = scanner.nextLine();
                if (line.startsWith("dev_mount")) {
                    String[] lines = line.split(" |\t");
                    // For "dev_mount sdcard /mnt/sdcard:9 auto ...", field 2 is "/mnt/sdcard:9";
                    // the suffix after ":" is stripped, leaving "/mnt/sdcard".
                    String mount = lines[2];
                    if (mount.contains(":")) {
                        mount = mount.substring(0, mount.indexOf(":"));
                    }
                    if ((!mount.equals("/mnt/sdcard")) && (!mVold.contains(mount))) {
                        mVold.add(mount);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
    }

    /**
     * Keeps a mount only if vold.fstab lists it too; primary storage was added to both lists, so
     * it survives. mVold is cleared so the next run starts empty.
     */
    private void compareMountsWithVold() {
        for (int i = 0; i < mMounts.size(); i++) {
            String mount = mMounts.get(i);
            if (!mVold.contains(mount)) {
                // i-- cancels the loop increment so the element shifted into slot i is still
                // checked.
                mMounts.remove(i--);
            }
        }
        mVold.clear();
    }

    private void verifyMountsList() {
        for (int i = 0; i < mMounts.size(); i++) {
            String mount = mMounts.get(i);

            File root = new File(mount);

            // Drops a candidate that is missing, is not a directory or cannot be written.
            if (!root.exists() || !root.isDirectory() || !root.canWrite()) {
                mMounts.remove(i--);
            }
        }
    }

    /**
     * The first label depends on whether primary storage is removable. With three mounts on
     * non-removable storage the labels are "Internal Storage", "External SD Card 1", "External SD
     * Card 2". On removable storage the offset makes them "External SD Card 1" to "External SD
     * Card 3".
     */
    private void setProperties() {
        ArrayList<String> label = new ArrayList<String>();
        int offset = 0;

        if (mMounts.size() > 0) {
            if (Environment.isExternalStorageRemovable()) {
                label.add("External SD Card 1");
                offset = 1;
            } else {
                label.add("Internal Storage");
            }
            if (mMounts.size() > 1) {
                for (int i = 1; i < mMounts.size(); i++) {
                    label.add("External SD Card " + (i + offset));
                }
            }
        }
        labels = new String[label.size()];
        label.toArray(labels);

        paths = new String[mMounts.size()];
        mMounts.toArray(paths);
        // Clearing mMounts lets the same instance run determineStorageOptions again without old
        // entries.
        mMounts.clear();
    }


}
