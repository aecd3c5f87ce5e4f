/*
 * Stand-in for the phone that the launcher supports. Robolectric plays a phone with a 32-bit ARM
 * ABI, no Vulkan, no external storage volume, no storage documents provider and no free space; this
 * gives it an ARM64 ABI, the Vulkan hardware feature, a volume with ExternalStorageDocuments, and
 * this machine's disk figures. As on a fresh install, the app has no all-files access.
 */
package com.dordenia.recomp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

final class SupportedPhone {
    private SupportedPhone() {}

    static void install() {
        Context context = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] {"arm64-v8a"});
        shadowOf(context.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_LEVEL, true);
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.getApplicationInfo().uid,
                context.getPackageName(), AppOpsManager.MODE_DEFAULT);
        ShadowEnvironment.addExternalDir("emulated");
        ExternalStorageDocuments.install();
        File disk = new File("/");
        ShadowStatFs.registerStats(disk, blocks(disk.getTotalSpace()), blocks(disk.getFreeSpace()),
                blocks(disk.getUsableSpace()));
    }

    private static int blocks(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
    }
}
