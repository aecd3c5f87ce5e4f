/*
 * Exercises RaymanSettings under Robolectric, where each test starts from a fresh application with
 * no saved preferences or files. The tests cover defaults and the one-time cache reset on first
 * load, and the clamping of stored values that load does not accept. They also cover how the
 * render preset and aspect become a video width, and which native flags the settings turn into.
 * The remaining tests check when a stored game folder is honoured, and that a TOML file without
 * the skip key keeps the saved launcher flag.
 */
package com.dordenia.recomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RaymanSettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void firstLoadGivesDefaultsAndResetsPerformanceOnceDroppingShaderCaches() {
        // The shader cache is nested one level down, so checking its parent shows that the whole
        // shader-cache folder is dropped, not just the vulkan one.
        File shaderCache = new File(context.getCacheDir(), "shader-cache/vulkan");
        File runtimeCache = new File(context.getFilesDir(), "cache");
        // Both folders must exist before the first load, or their absence afterwards would prove
        // nothing about load deleting them.
        assertTrue(shaderCache.mkdirs() && runtimeCache.mkdirs());

        RaymanSettings settings = RaymanSettings.load(context);
        assertEquals(RaymanSettings.DISPLAY_BORDERLESS, settings.displayMode);
        assertEquals(RaymanSettings.ASPECT_DEVICE, settings.aspectMode);
        assertEquals(720, settings.renderPreset);
        assertEquals(1280, settings.windowWidth);
        assertEquals(720, settings.windowHeight);
        assertTrue(settings.fillScreen && settings.stablePresent && settings.showTouchControls
                && settings.hideTouchWhenGamepad);
        assertFalse(settings.vsync || settings.skipLauncher);
        assertFalse(shaderCache.getParentFile().exists());
        assertFalse(runtimeCache.exists());

        // The runtime cache is recreated and load is called again; it survives, so the reset runs
        // once and load remembers it.
        assertTrue(runtimeCache.mkdirs());
        RaymanSettings.load(context);
        assertTrue(runtimeCache.exists());
    }

    @Test
    public void unknownModesAndPresetsAreClampedOnLoad() {
        // Every stored value is outside what load accepts, so display and aspect fall back, preset
        // 1080 becomes 720 and width 99999 is capped at 3840.
        context.getSharedPreferences(RaymanSettings.PREFS, Context.MODE_PRIVATE).edit()
                .putInt("perf_defaults_version", 5)
                .putString("display_mode", "tv")
                .putString("aspect_mode", "32_9")
                .putInt("render_preset", 1080)
                .putInt("window_width", 99999)
                .commit();
        RaymanSettings settings = RaymanSettings.load(context);
        assertEquals(RaymanSettings.DISPLAY_BORDERLESS, settings.displayMode);
        // An unknown aspect ends at 16:9, not at the device aspect that a first load gives.
        assertEquals(RaymanSettings.ASPECT_16_9, settings.aspectMode);
        assertEquals(720, settings.renderPreset);
        assertEquals(3840, settings.windowWidth);
    }

    @Test
    public void videoWidthFollowsTheAspect() {
        RaymanSettings settings = RaymanSettings.load(context);
        // Width is the preset height times the aspect ratio: 540×16/9 = 960, 540×4/3 = 720,
        // 540×21/9 = 1260.
        settings.renderPreset = 540;
        settings.aspectMode = RaymanSettings.ASPECT_16_9;
        assertEquals(960, settings.getVideoWidth());
        settings.aspectMode = RaymanSettings.ASPECT_4_3;
        assertEquals(720, settings.getVideoWidth());
        settings.aspectMode = RaymanSettings.ASPECT_21_9;
        assertEquals(1260, settings.getVideoWidth());
    }

    @Test
    public void flagsFollowVsyncPresentAndALetterboxedAspect() {
        RaymanSettings settings = RaymanSettings.load(context);
        settings.fillScreen = false;
        settings.aspectMode = RaymanSettings.ASPECT_4_3;
        settings.renderPreset = 480;
        settings.vsync = true;
        settings.stablePresent = false;
        File folder = context.getFilesDir();
        // The same folder serves for all four directory arguments, since only the flags are
        // checked.
        List<String> flags = Arrays.asList(settings.buildNativeArguments(folder, folder, folder, folder));
        assertTrue(flags.contains("--fullscreen=true"));
        // 480×4/3 = 640.
        assertTrue(flags.contains("--video_mode_width=640"));
        assertTrue(flags.contains("--video_mode_height=480"));
        assertTrue(flags.contains("--present_safe_area_y=100"));
        assertTrue(flags.contains("--present_letterbox=true"));
        // One vsync setting appears twice, as --vsync=true and as --rayman_disable_vsync=false,
        // and stablePresent false gives presenting from a non-UI thread.
        assertTrue(flags.contains("--vsync=true"));
        assertTrue(flags.contains("--rayman_disable_vsync=false"));
        assertTrue(flags.contains("--host_present_from_non_ui_thread=true"));
    }

    @Test
    public void storedGameFolderCountsOnlyWithTheGameInIt() throws Exception {
        File fallback = new File(context.getFilesDir(), "game");
        File external = new File(context.getFilesDir(), "external");
        assertTrue(external.mkdirs());
        // The stored folder exists but is empty, so the fallback is returned.
        RaymanSettings.setExternalGamePath(context, external.getAbsolutePath());
        assertEquals(fallback, RaymanSettings.getConfiguredGameDirectory(context, fallback));
        // Once default.xex is in it, the stored folder wins.
        Files.writeString(new File(external, "default.xex").toPath(), "xex");
        assertEquals(external, RaymanSettings.getConfiguredGameDirectory(context, fallback));
    }

    @Test
    public void tomlWithoutTheKeyLeavesTheSavedSkipFlag() throws Exception {
        RaymanSettings.setSkipLauncher(context, true);
        // The key appears only in a comment line, so the saved true must stay.
        Files.writeString(new File(context.getFilesDir(), "rayman_origins.android.toml").toPath(),
                "# rayman_android_skip_launcher = false\nvsync = false\n");
        assertTrue(RaymanSettings.shouldSkipLauncher(context));
    }
}
