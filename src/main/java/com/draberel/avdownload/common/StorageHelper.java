package com.draberel.avdownload.common;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Finds the mounted storage devices in the system's mount table.
 */
public class StorageHelper {
    public enum MountDeviceType { REMOVABLE_SD_CARD }

    /**
     * A mounted device: where it is mounted and what it is.
     */
    public static class MountDevice {
        private final String path;
        private final MountDeviceType type;

        MountDevice(String path, MountDeviceType type) {
            this.path = path;
            this.type = type;
        }

        public String getPath() {
            return path;
        }

        public MountDeviceType getType() {
            return type;
        }
    }

    private static final StorageHelper ourInstance = new StorageHelper();

    public static StorageHelper getInstance() {
        return ourInstance;
    }

    private StorageHelper() {
    }

    /**
     * Reads /proc/mounts, one "device mountpoint fstype options ..." a line. A card is a vfat,
     * exfat, sdcardfs or fuse mount under /storage/ or /mnt/media_rw/ that is not the emulated
     * internal storage. An unreadable table gives none.
     */
    public ArrayList<MountDevice> getRemovableMountedDevices() {
        ArrayList<MountDevice> devices = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(" ");
                if (fields.length < 3) {
                    continue;
                }
                String path = fields[1];
                if ((path.startsWith("/storage/") || path.startsWith("/mnt/media_rw/"))
                        && !path.startsWith("/storage/emulated")
                        && fields[2].matches("vfat|exfat|sdcardfs|fuse")) {
                    devices.add(new MountDevice(path, MountDeviceType.REMOVABLE_SD_CARD));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return devices;
    }
}
