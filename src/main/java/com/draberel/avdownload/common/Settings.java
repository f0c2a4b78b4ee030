/*
 * Singleton holding user preferences in a private SharedPreferences file and resolving the folder
 * downloads are written to. init must run before any other method, since sharedPreferences and
 * context start out null. The save-place preference defaults to internal storage and falls back to
 * it whenever no removable SD card folder is found. getDownloadFolder therefore returns either the
 * public Downloads directory or an app-specific folder on the card.
 */
package com.draberel.avdownload.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import com.draberel.android_tools.AppTools;

import java.io.File;
import java.util.ArrayList;

public class Settings {

    private static final String PREFS_NAME = "settings";
    /**
     * Created eagerly, so getInstance never returns null, but the instance is unusable until init.
     */
    private static Settings ourInstance = new Settings();
    private static final String SAVE_PLACE_INTERNAL_STORAGE = "save_place_internal_storage";
    private static final String M3U8_MSG_SHOW_NUM_KEY = "m3u8_msg_show_num_key";
    private static final String DOWNLOAD_MEDIA_COUNT_KEY = "DOWNLOAD_MEDIA_COUNT_KEY";
    private static final String REVIEW_ADDED_KEY = "REVIEW_ADDED_KEY";

    private SharedPreferences sharedPreferences;
    private Context context;

    private final static String SDCARD_FOLDER_KEY = "sdcard_folder";

    public static Settings getInstance() {
        return ourInstance;
    }

    private Settings() {
    }

    public void init(Context context) {
        // Mode 0 keeps the preferences file private to the app.
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, 0);
        this.context = context;
    }

    public boolean isSDCardExists() {
        return getSDCardFolder() != null;
    }

    // MARK: - Save place

    public boolean isSavePlaceInternalStorage() {
        boolean savePlaceInternalStorage = sharedPreferences.getBoolean(SAVE_PLACE_INTERNAL_STORAGE, true);
        // Internal is reported when the user chose it or when no card folder exists; e.g. a stored
        // false with no card gives true.
        return savePlaceInternalStorage || !isSDCardExists();
    }

    public void setSavePlaceInternalStorage(boolean savePlaceInternalStorage) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(SAVE_PLACE_INTERNAL_STORAGE, savePlaceInternalStorage);
        editor.apply();
    }

    public String getDownloadFolder() {
        // Card resolution scans mounted devices on every call, so the result can change if a card
        // is inserted or removed.
        return isSavePlaceInternalStorage() ? getInternalStorageDownloadFolder() : getSDCardFolder();
    }

    public void setPlayDownloadedStreamVideoAlertNum(int num) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(M3U8_MSG_SHOW_NUM_KEY, num);
        editor.apply();
    }

    public int getPlayDownloadedStreamVideoAlertNum() {
        return sharedPreferences.getInt(M3U8_MSG_SHOW_NUM_KEY, 0);
    }

    public void setDownloadMediaCount(int num) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(DOWNLOAD_MEDIA_COUNT_KEY, num);
        editor.apply();
    }

    public int getDownloadMediaCount() {
        return sharedPreferences.getInt(DOWNLOAD_MEDIA_COUNT_KEY, 0);
    }

    // MARK: - Review

    public void setReviewAdded() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(REVIEW_ADDED_KEY, true);
        editor.apply();
    }

    public boolean getReviewAdded() {
        return sharedPreferences.getBoolean(REVIEW_ADDED_KEY, false);
    }

    // MARK: - SDCard

    private String getSDCardFolder() {
        // Returns the first usable folder on a removable SD card, or null when none qualifies.
        String path = null;
        ArrayList<StorageHelper.MountDevice> list = StorageHelper.getInstance().getRemovableMountedDevices();
        for (StorageHelper.MountDevice device : list) {
            if (device.getType() != StorageHelper.MountDeviceType.REMOVABLE_SD_CARD) {
                continue;
            }

            String sdcardPath = device.getPath();

            File sdcard = null;
            // From KitKat on, the app-specific external dir under the card's mount path is
            // preferred; e.g. with the card at /storage/ABCD, /storage/ABCD/Android/data/pkg/files
            // is picked. If no dir matches, the last array entry is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                File dirs[] = context.getExternalFilesDirs(null);
                if (dirs == null || dirs.length <= 0) {
                    continue;
                }
                for (File dir : dirs) {
                    if (dir == null) {
                        continue;
                    }
                    if (dir.getAbsolutePath().startsWith(sdcardPath)) {
                        sdcard = dir;
                        break;
                    }
                }
                if (sdcard == null) {
                    sdcard = dirs[dirs.length - 1];
                }
            } else {
                // Before KitKat the folder is built as Android/data/<package> under the mount
                // path.
                String pkgName = AppTools.getAppPackageName(context);
                sdcard = new File(sdcardPath, "Android/data/" + pkgName);
            }

            if (sdcard == null) {
                continue;
            }

            if (!sdcard.exists()) {
                // The folder is created if missing before its path is returned.
                sdcard.mkdirs();
            }

            path = sdcard.getAbsolutePath();
            break;
        }

        return path;
    }

    private String getInternalStorageDownloadFolder() {
        // The shared public Downloads directory on primary external storage.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

}
