/*
 * Collects device and process figures: free external storage, a root check, and a ThreadOOMInfo
 * snapshot from /proc/self. The caught read and parse failures leave zeros or false in place of an
 * exception. The /proc parsing expects the kernel's usual "Name: value" and limits-table layouts.
 */
package com.bytedance.ttgame.sdk.module.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public final class DeviceInfo {
    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/system/bin/.ext/su",
            "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su"
    };

    private DeviceInfo() {
    }

    /** Free bytes on external storage, 0 when it cannot be read. */
    public static long getAvailableExternalStorageSize() {
        try {
            File dir = Environment.getExternalStorageDirectory();
            if (dir == null) {
                return 0;
            }
            StatFs statFs = new StatFs(dir.getPath());
            // Free bytes are free blocks times block size: 1,000,000 blocks of 4096 bytes give
            // 4,096,000,000.
            return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** True when an su binary is present or the build is signed with test keys. */
    public static boolean isRooted() {
        String tags = android.os.Build.TAGS;
        // Test-keys counts as rooted before any file is checked.
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            // The first su path that exists ends the search.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /** Memory, file-descriptor and thread figures of this process, from /proc/self. */
    public static ThreadOOMInfo getThreadOOMInfo() {
        ThreadOOMInfo info = new ThreadOOMInfo();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/status"))) {
            String line;
            // A line such as "VmPeak:  123456 kB" splits into "VmPeak:", "123456", "kB", and kb
            // takes 123456; "Threads:\t25" gives 25.
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("VmPeak:")) {
                    info.vmPeak = kb(line);
                } else if (line.startsWith("VmSize:")) {
                    info.vmSize = kb(line);
                } else if (line.startsWith("Threads:")) {
                    info.threadCount = (int) kb(line);
                }
            }
        } catch (IOException | NumberFormatException ignored) {
        }
        String[] fds = new File("/proc/self/fd").list();
        // The open descriptors are the entries of /proc/self/fd; an unreadable directory counts as
        // 0.
        info.fdCount = fds == null ? 0 : fds.length;
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/limits"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Max open files")) {
                    // For "Max open files  32768  32768  files" the prefix is cut, the rest
                    // trimmed and split, and the first token, the soft limit 32768, is kept;
                    // "unlimited" throws NumberFormatException, leaving 0.
                    String[] parts = line.substring("Max open files".length()).trim().split("\\s+");
                    info.maxFdCount = Long.parseLong(parts[0]);
                }
            }
        } catch (IOException | NumberFormatException ignored) {
        }
        return info;
    }

    /**
     * Expects at least two whitespace-separated tokens and returns the second one parsed as a
     * long.
     */
    private static long kb(String line) {
        String[] parts = line.split("\\s+");
        return Long.parseLong(parts[1]);
    }

    public static class ThreadOOMInfo {
        /** KB */
        public long vmPeak;
        /** KB */
        public long vmSize;
        public int fdCount;
        /**
         * Soft limit from /proc/self/limits, compared with fdCount.
         */
        public long maxFdCount;
        public int threadCount;
    }
}
