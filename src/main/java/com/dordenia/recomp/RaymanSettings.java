/*
 * Stores the game's video, control and launcher options in a private SharedPreferences file, turns
 * them into the argument array for the native runtime, and shows a dialog for editing them. load
 * reads every key with a default, clamps the values, applies the fill-screen/device-aspect rule
 * and, when the stored defaults version is older than the current one, resets the performance
 * fields, purges shader caches and saves at once. The static setters and the dialog's store step
 * all load, change some fields and save, so fields they don't touch keep their stored values. save
 * clamps again and stamps the current defaults version, which keeps the reset to a single run.
 */
package com.dordenia.recomp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class RaymanSettings {
  /**
   * Preference file name shared by load and save; both open it with MODE_PRIVATE.
   */
  static final String PREFS = "rayman_origins_android_settings";
  /**
   * The stored string values below are the only ones clamp accepts; any other string is replaced
   * by the borderless or 16:9 default.
   */
  static final String DISPLAY_BORDERLESS = "borderless";
  static final String DISPLAY_FULLSCREEN = "fullscreen";
  static final String DISPLAY_WINDOW = "window";
  static final String ASPECT_16_9 = "16_9";
  static final String ASPECT_DEVICE = "device";
  static final String ASPECT_4_3 = "4_3";
  static final String ASPECT_21_9 = "21_9";

  private static final String KEY_DISPLAY_MODE = "display_mode";
  private static final String KEY_ASPECT_MODE = "aspect_mode";
  private static final String KEY_WINDOW_WIDTH = "window_width";
  private static final String KEY_WINDOW_HEIGHT = "window_height";
  private static final String KEY_RENDER_PRESET = "render_preset";
  private static final String KEY_STABLE_PRESENT = "stable_present";
  private static final String KEY_SHOW_TOUCH = "show_touch";
  private static final String KEY_HIDE_TOUCH_GAMEPAD = "hide_touch_gamepad";
  private static final String KEY_FILL_SCREEN = "fill_screen";
  private static final String KEY_VSYNC = "vsync";
  private static final String KEY_SKIP_LAUNCHER = "skip_launcher";
  private static final String KEY_EXTERNAL_GAME_PATH = "external_game_path";
  /**
   * load reads this key with 0 when absent, so a first install or any older stamp takes the reset
   * branch; save always writes CURRENT_PERF_DEFAULTS_VERSION.
   */
  private static final String KEY_PERF_DEFAULTS_VERSION = "perf_defaults_version";
  private static final int CURRENT_PERF_DEFAULTS_VERSION = 5;

  String displayMode;
  String aspectMode;
  int windowWidth;
  int windowHeight;
  /**
   * After clamp this holds only 480, 540 or 720, and it alone decides the output height through
   * getVideoHeight.
   */
  int renderPreset;
  boolean stablePresent;
  boolean showTouchControls;
  boolean hideTouchWhenGamepad;
  boolean fillScreen;
  boolean vsync;
  boolean skipLauncher;
  /**
   * An empty string means no external folder; clamp and save both turn null into "".
   */
  String externalGamePath;

  static RaymanSettings load(Context context) {
    SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    RaymanSettings settings = new RaymanSettings();
    settings.displayMode = preferences.getString(KEY_DISPLAY_MODE, DISPLAY_BORDERLESS);
    settings.aspectMode = preferences.getString(KEY_ASPECT_MODE, ASPECT_16_9);
    settings.windowWidth = preferences.getInt(KEY_WINDOW_WIDTH, 1280);
    settings.windowHeight = preferences.getInt(KEY_WINDOW_HEIGHT, 720);
    settings.renderPreset = preferences.getInt(KEY_RENDER_PRESET, 720);
    settings.stablePresent = preferences.getBoolean(KEY_STABLE_PRESENT, true);
    settings.showTouchControls = preferences.getBoolean(KEY_SHOW_TOUCH, true);
    settings.hideTouchWhenGamepad = preferences.getBoolean(KEY_HIDE_TOUCH_GAMEPAD, true);
    settings.fillScreen = preferences.getBoolean(KEY_FILL_SCREEN, false);
    settings.vsync = preferences.getBoolean(KEY_VSYNC, false);
    settings.skipLauncher = preferences.getBoolean(KEY_SKIP_LAUNCHER, false);
    settings.externalGamePath = preferences.getString(KEY_EXTERNAL_GAME_PATH, "");
    // Clamp runs before applyDeviceSize so that aspectMode and renderPreset already hold accepted
    // values when the video size is derived from them.
    settings.clamp();
    // With fillScreen on or device aspect chosen, the stored window size is replaced by the size
    // derived from the preset.
    settings.applyDeviceSize(context);
    // Outdated stored defaults: reset performance settings and drop cached shaders once.
    if (preferences.getInt(KEY_PERF_DEFAULTS_VERSION, 0) < CURRENT_PERF_DEFAULTS_VERSION) {
      settings.renderPreset = 720;
      settings.windowWidth = 1280;
      settings.windowHeight = 720;
      settings.aspectMode = ASPECT_16_9;
      // Turning fillScreen on here makes the applyDeviceSize call below switch aspectMode to
      // device and set the window to 1280x720 (round(720*16/9)=1280).
      settings.fillScreen = true;
      settings.vsync = false;
      settings.applyDeviceSize(context);
      purgeShaderCache(context);
      // Saving stamps the current version, so later loads skip this block and the caches are
      // purged only once per version bump.
      settings.save(context);
    }
    return settings;
  }

  /**
   * Clamps first so out-of-range values set by callers are never written; apply updates the
   * in-memory preferences at once and writes to disk in the background.
   */
  void save(Context context) {
    clamp();
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString(KEY_DISPLAY_MODE, displayMode)
        .putString(KEY_ASPECT_MODE, aspectMode)
        .putInt(KEY_WINDOW_WIDTH, windowWidth)
        .putInt(KEY_WINDOW_HEIGHT, windowHeight)
        .putInt(KEY_RENDER_PRESET, renderPreset)
        .putBoolean(KEY_STABLE_PRESENT, stablePresent)
        .putBoolean(KEY_SHOW_TOUCH, showTouchControls)
        .putBoolean(KEY_HIDE_TOUCH_GAMEPAD, hideTouchWhenGamepad)
        .putBoolean(KEY_SKIP_LAUNCHER, skipLauncher)
        .putBoolean(KEY_FILL_SCREEN, fillScreen)
        .putBoolean(KEY_VSYNC, vsync)
        .putString(KEY_EXTERNAL_GAME_PATH, externalGamePath == null ? "" : externalGamePath)
        .putInt(KEY_PERF_DEFAULTS_VERSION, CURRENT_PERF_DEFAULTS_VERSION)
        .apply();
  }

  /**
   * The four paths come first as absolute paths, then fixed runtime flags, then flags derived from
   * the fields. Window and video-mode sizes both come from getVideoWidth/getVideoHeight, not from
   * windowWidth/windowHeight. For example, fillScreen off, aspect 4_3 and preset 540 give 720x540,
   * safe areas of 100 and letterbox true.
   */
  String[] buildNativeArguments(File gameRoot, File userRoot, File cacheRoot, File logPath) {
    List<String> args = new ArrayList<>();
    args.add("--game_data_root=" + gameRoot.getAbsolutePath());
    args.add("--user_data_root=" + userRoot.getAbsolutePath());
    args.add("--cache_root=" + cacheRoot.getAbsolutePath());
    args.add("--log_file=" + logPath.getAbsolutePath());
    args.add("--rayman_android_skip_launcher=" + skipLauncher);
    args.add("--rayman_fps_overlay=true");
    args.add("--rayman_performance_profile=1");
    args.add("--rayman_low_latency_present=false");
    // Passed twice in opposite senses: this flag is the negation of vsync, while --vsync below
    // carries it directly.
    args.add("--rayman_disable_vsync=" + !vsync);
    args.add("--show_fps_counter=false");
    args.add("--gpu_plugin=xenos");
    // Both borderless and fullscreen give true; only window mode gives false.
    args.add("--fullscreen=" + !DISPLAY_WINDOW.equals(displayMode));
    args.add("--window_width=" + getVideoWidth());
    args.add("--window_height=" + getVideoHeight());
    args.add("--video_mode_width=" + getVideoWidth());
    args.add("--video_mode_height=" + getVideoHeight());
    args.add("--video_mode_refresh_rate=60");
    args.add("--vsync=" + vsync);
    args.add("--store_shaders=true");
    args.add("--async_shader_compilation=false");
    args.add("--vulkan_pipeline_creation_threads=0");
    args.add("--audio_maxqframes=16");
    args.add("--log_noisy=false");
    args.add("--trace_gpu_stream=false");
    args.add("--vulkan_log_debug_messages=false");
    args.add("--gpu_debug_markers=false");
    args.add("--resolution_scale=1");
    args.add("--draw_resolution_scale_x=1");
    args.add("--draw_resolution_scale_y=1");
    args.add("--readback_memexport=false");
    args.add("--readback_memexport_fast=false");
    args.add("--vulkan_readback_memexport=false");
    args.add("--vulkan_readback_resolve=false");
    args.add("--clear_memory_page_state=false");
    args.add("--gpu_allow_invalid_fetch_constants=true");
    args.add("--execute_unclipped_draw_vs_on_cpu=true");
    args.add("--execute_unclipped_draw_vs_on_cpu_with_scissor=true");
    args.add("--anisotropic_override=-1");
    args.add("--texture_cache_memory_limit_render_to_texture=128");
    args.add("--texture_cache_memory_limit_soft=2048");
    args.add("--texture_cache_memory_limit_hard=4096");
    args.add("--texture_cache_memory_limit_soft_lifetime=300");
    args.add("--vulkan_submit_on_primary_buffer_end=true");
    args.add("--vulkan_dynamic_rendering=true");
    args.add("--vulkan_async_skip_incomplete_frames=false");
    args.add("--vulkan_async_placeholder_max_consecutive_skips=0");
    args.add("--vulkan_push_constants_descriptors=false");
    args.add("--vulkan_deferred_resolve_clears=false");
    args.add("--vulkan_texel_buffer_texture_loads=false");
    args.add("--vulkan_storage_image_texture_loads=false");
    // Inverted: stable presenting (the default) keeps presentation on the UI thread.
    args.add("--host_present_from_non_ui_thread=" + !stablePresent);
    args.add("--presenter_strict_guest_output_backpressure=false");
    args.add("--presenter_strict_guest_output_backpressure_timeout_ms=0");
    args.add("--present_effect=bilinear");
    // Zero safe-area margins when stretching to fill, 100 on both axes otherwise.
    args.add("--present_safe_area_x=" + (fillScreen ? 0 : 100));
    args.add("--present_safe_area_y=" + (fillScreen ? 0 : 100));
    // Letterboxing is asked for only when not filling and the aspect is not device; for example
    // fillScreen off with 21_9 gives true, device aspect gives false.
    args.add("--present_letterbox=" + (!fillScreen && !ASPECT_DEVICE.equals(aspectMode)));
    return args.toArray(new String[0]);
  }

  /**
   * Width follows from the clamped height and the aspect, rounded to the nearest pixel: 540 at
   * 21:9 gives 1260, 480 at 4:3 gives 640. Device aspect has no branch of its own and uses 16:9,
   * so 720 gives 1280.
   */
  int getVideoWidth() {
    int height = getVideoHeight();
    if (ASPECT_4_3.equals(aspectMode)) {
      return Math.max(640, Math.round(height * 4.0f / 3.0f));
    }
    if (ASPECT_21_9.equals(aspectMode)) {
      return Math.max(640, Math.round(height * 21.0f / 9.0f));
    }
    return Math.max(640, Math.round(height * 16.0f / 9.0f));
  }

  /**
   * Keeps the height within 480..720; after clamp the preset already lies in that range, so 540
   * stays 540.
   */
  int getVideoHeight() {
    return Math.max(480, Math.min(720, renderPreset));
  }

  /**
   * Widgets start from freshly loaded values. Builder buttons get null handlers, and the real
   * listeners are set in the show listener because the buttons can be fetched only once the dialog
   * is shown; with a handler set directly on the button, Save leaves the dialog open, while
   * restart closes it itself.
   */
  static void showDialog(Activity activity, Runnable onSave, Runnable onRestartGame) {
    RaymanSettings settings = RaymanSettings.load(activity);
    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    int pad = dp(activity, 18);
    root.setPadding(pad, pad, pad, pad);
    root.setBackgroundColor(Color.rgb(12, 18, 22));

    // Label order must match the value array used for the same spinner in storeFromWidgets, since
    // the selection is read back by position; an unknown stored value selects the first entry.
    Spinner displayMode =
        spinner(
            activity,
            new String[] {"Tela cheia sem bordas", "Tela cheia", "Janela"},
            indexOf(new String[] {DISPLAY_BORDERLESS, DISPLAY_FULLSCREEN, DISPLAY_WINDOW},
                settings.displayMode));
    Spinner aspectMode =
        spinner(
            activity,
            new String[] {"16:9", "Dispositivo", "4:3", "21:9"},
            indexOf(new String[] {ASPECT_16_9, ASPECT_DEVICE, ASPECT_4_3, ASPECT_21_9},
                settings.aspectMode));
    EditText width = number(activity, settings.windowWidth);
    EditText height = number(activity, settings.windowHeight);
    // Maps the preset to a position: 480 or lower gives 0, 720 or higher gives 2, and 540 gives 1,
    // matching the {480, 540, 720} table in storeFromWidgets.
    Spinner renderPreset =
        spinner(
            activity,
            new String[] {"Performance 480p", "Equilibrado 540p", "Qualidade 720p"},
            settings.renderPreset <= 480 ? 0 : (settings.renderPreset >= 720 ? 2 : 1));
    CheckBox stablePresent = checkbox(activity, "Render estavel", settings.stablePresent);
    CheckBox fillScreen = checkbox(activity, "Esticar para preencher a tela", settings.fillScreen);
    CheckBox vsync = checkbox(activity, "VSync", settings.vsync);
    CheckBox skipLauncher = checkbox(activity, "Pular tela inicial", settings.skipLauncher);
    CheckBox showTouch = checkbox(activity, "Controles na tela", settings.showTouchControls);
    CheckBox hideTouchWithGamepad =
        checkbox(activity, "Esconder touch com gamepad", settings.hideTouchWhenGamepad);

    addSection(root, "Video");
    addRow(root, "Modo", displayMode);
    addRow(root, "Proporcao", aspectMode);
    addRow(root, "Resolucao interna", renderPreset);
    addRow(root, "Largura", width);
    addRow(root, "Altura", height);
    root.addView(stablePresent);
    root.addView(fillScreen);
    root.addView(vsync);
    root.addView(skipLauncher);

    addSection(root, "Controles");
    root.addView(showTouch);
    root.addView(hideTouchWithGamepad);

    ScrollView scrollView = new ScrollView(activity);
    scrollView.addView(root);

    AlertDialog dialog =
        new AlertDialog.Builder(activity)
            .setTitle("Configuracoes")
            .setView(scrollView)
            .setNegativeButton("Fechar", null)
            .setPositiveButton("Salvar", null)
            .setNeutralButton("Reiniciar jogo", null)
            .create();
    dialog.setOnShowListener(
        ignored -> {
          Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
          Button restart = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
          save.setTextColor(Color.rgb(44, 178, 126));
          restart.setTextColor(Color.rgb(226, 184, 82));
          // Save persists and runs onSave but leaves the dialog open.
          save.setOnClickListener(
              view -> {
                storeFromWidgets(
                    activity,
                    displayMode,
                    aspectMode,
                    width,
                    height,
                    showTouch,
                    hideTouchWithGamepad,
                    renderPreset,
                    stablePresent,
                    fillScreen,
                    vsync,
                    skipLauncher);
                if (onSave != null) {
                  onSave.run();
                }
              });
          restart.setOnClickListener(
              view -> {
                storeFromWidgets(
                    activity,
                    displayMode,
                    aspectMode,
                    width,
                    height,
                    showTouch,
                    hideTouchWithGamepad,
                    renderPreset,
                    stablePresent,
                    fillScreen,
                    vsync,
                    skipLauncher);
                // The dialog closes before the restart callback runs; the settings are already
                // saved when it does.
                dialog.dismiss();
                if (onRestartGame != null) {
                  onRestartGame.run();
                }
              });
        });
    dialog.show();
  }

  /**
   * Reloads the stored settings so fields without widgets, such as externalGamePath, survive, then
   * overwrites the rest from the widgets. Spinner positions index fixed arrays whose order matches
   * the labels in showDialog. A width or height that does not parse keeps the loaded value, and
   * save clamps the rest, so 100 becomes 640.
   */
  private static void storeFromWidgets(
      Activity activity,
      Spinner displayMode,
      Spinner aspectMode,
      EditText width,
      EditText height,
      CheckBox showTouch,
      CheckBox hideTouchWhenGamepad,
      Spinner renderPreset,
      CheckBox stablePresent,
      CheckBox fillScreen,
      CheckBox vsync,
      CheckBox skipLauncher) {
    RaymanSettings settings = RaymanSettings.load(activity);
    settings.displayMode = new String[] {DISPLAY_BORDERLESS, DISPLAY_FULLSCREEN, DISPLAY_WINDOW}
        [displayMode.getSelectedItemPosition()];
    settings.aspectMode = new String[] {ASPECT_16_9, ASPECT_DEVICE, ASPECT_4_3, ASPECT_21_9}
        [aspectMode.getSelectedItemPosition()];
    settings.windowWidth = parseInt(width.getText().toString(), settings.windowWidth);
    settings.windowHeight = parseInt(height.getText().toString(), settings.windowHeight);
    settings.renderPreset = new int[] {480, 540, 720}[renderPreset.getSelectedItemPosition()];
    settings.stablePresent = stablePresent.isChecked();
    settings.fillScreen = fillScreen.isChecked();
    settings.vsync = vsync.isChecked();
    settings.skipLauncher = skipLauncher.isChecked();
    settings.showTouchControls = showTouch.isChecked();
    settings.hideTouchWhenGamepad = hideTouchWhenGamepad.isChecked();
    settings.save(activity);
  }

  /**
   * Normalizes fields in place: unknown mode strings fall back to defaults, width is held in
   * 640..3840 and height in 480..2160 (5000 becomes 3840), and any preset other than 480, 540 or
   * 720 becomes 720.
   */
  private void clamp() {
    if (!DISPLAY_BORDERLESS.equals(displayMode)
        && !DISPLAY_FULLSCREEN.equals(displayMode)
        && !DISPLAY_WINDOW.equals(displayMode)) {
      displayMode = DISPLAY_BORDERLESS;
    }
    if (!ASPECT_16_9.equals(aspectMode)
        && !ASPECT_DEVICE.equals(aspectMode)
        && !ASPECT_4_3.equals(aspectMode)
        && !ASPECT_21_9.equals(aspectMode)) {
      aspectMode = ASPECT_16_9;
    }
    windowWidth = Math.max(640, Math.min(3840, windowWidth));
    windowHeight = Math.max(480, Math.min(2160, windowHeight));
    if (renderPreset != 480 && renderPreset != 540 && renderPreset != 720) {
      renderPreset = 720;
    }
    if (externalGamePath == null) {
      externalGamePath = "";
    }
  }

  /**
   * Does nothing unless fillScreen is on or the aspect is already device. Width is computed before
   * aspectMode changes, so a 4_3 choice with fillScreen on at preset 720 gives 960x720, then the
   * aspect becomes device. The next dialog therefore shows device aspect whenever fill was on at
   * load.
   */
  private void applyDeviceSize(Context context) {
    if (!fillScreen && !ASPECT_DEVICE.equals(aspectMode)) {
      return;
    }
    windowWidth = getVideoWidth();
    windowHeight = getVideoHeight();
    aspectMode = ASPECT_DEVICE;
  }

  /**
   * The external folder is used only if the path is not blank and holds a regular file named
   * default.xex; otherwise, and when nothing is set, defaultDir is returned.
   */
  static File getConfiguredGameDirectory(Context context, File defaultDir) {
    RaymanSettings settings = load(context);
    if (settings.externalGamePath != null && !settings.externalGamePath.isBlank()) {
      File external = new File(settings.externalGamePath);
      if (new File(external, "default.xex").isFile()) {
        return external;
      }
    }
    return defaultDir;
  }

  /**
   * A config file in the files directory takes precedence: the first trimmed line starting with
   * the key decides, and true is returned if that line contains "true" anywhere. With no file, no
   * such line or a read error, the stored preference is used. Calling load here can trigger the
   * one-time reset and cache purge.
   */
  static boolean shouldSkipLauncher(Context context) {
    File config = new File(context.getFilesDir(), "rayman_origins.android.toml");
    RaymanSettings settings = load(context);
    if (!config.isFile()) {
      return settings.skipLauncher;
    }
    try {
      for (String line : Files.readAllLines(config.toPath(), StandardCharsets.UTF_8)) {
        String trimmed = line.trim();
        if (trimmed.startsWith("rayman_android_skip_launcher")) {
          return trimmed.contains("true");
        }
      }
    } catch (IOException ignored) {
    }
    return settings.skipLauncher;
  }

  /**
   * Load-modify-save keeps all other stored fields as they are.
   */
  static void setSkipLauncher(Context context, boolean value) {
    RaymanSettings settings = load(context);
    settings.skipLauncher = value;
    settings.save(context);
  }

  static void setExternalGamePath(Context context, String path) {
    RaymanSettings settings = load(context);
    settings.externalGamePath = path == null ? "" : path;
    settings.save(context);
  }

  static void clearExternalGamePath(Context context) {
    setExternalGamePath(context, "");
  }

  /**
   * Each toggle is persisted immediately through setSkipLauncher, with no separate save step.
   */
  static CompoundButton.OnCheckedChangeListener skipLauncherListener(Context context) {
    return (button, value) -> setSkipLauncher(context, value);
  }

  private static Spinner spinner(Activity activity, String[] values, int selected) {
    Spinner spinner = new Spinner(activity);
    ArrayAdapter<String> adapter =
        new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, values);
    spinner.setAdapter(adapter);
    // Clamps the index into the array so an out-of-range value cannot select beyond the list.
    spinner.setSelection(Math.max(0, Math.min(values.length - 1, selected)));
    return spinner;
  }

  private static EditText number(Activity activity, int value) {
    EditText editText = new EditText(activity);
    editText.setSingleLine(true);
    // Locale.US keeps the digits ASCII so parseInt can read them back.
    editText.setText(String.format(Locale.US, "%d", value));
    // TYPE_CLASS_NUMBER without the signed flag offers digits only.
    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
    editText.setTextColor(Color.WHITE);
    editText.setHintTextColor(Color.rgb(160, 170, 176));
    return editText;
  }

  private static CheckBox checkbox(Activity activity, String label, boolean checked) {
    CheckBox checkBox = new CheckBox(activity);
    checkBox.setText(label);
    checkBox.setTextColor(Color.WHITE);
    checkBox.setChecked(checked);
    return checkBox;
  }

  private static void addSection(LinearLayout root, String title) {
    TextView text = new TextView(root.getContext());
    text.setText(title);
    text.setTextColor(Color.rgb(90, 210, 145));
    text.setTextSize(13);
    text.setPadding(0, dp(root.getContext(), 12), 0, dp(root.getContext(), 4));
    root.addView(text);
  }

  private static void addRow(LinearLayout root, String label, View input) {
    TextView text = new TextView(root.getContext());
    text.setText(label);
    text.setTextColor(Color.rgb(205, 214, 218));
    text.setTextSize(13);
    text.setPadding(0, dp(root.getContext(), 5), 0, 0);
    root.addView(text);
    root.addView(input);
  }

  /**
   * Returns the first exact match; a null or unknown value gives 0, selecting the first (default)
   * option.
   */
  private static int indexOf(String[] values, String value) {
    for (int i = 0; i < values.length; ++i) {
      if (values[i].equals(value)) {
        return i;
      }
    }
    return 0;
  }

  /**
   * Input is trimmed first; empty text, non-digits or a number beyond int range raise
   * NumberFormatException and return the fallback.
   */
  private static int parseInt(String value, int fallback) {
    try {
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException ignored) {
      return fallback;
    }
  }

  /**
   * Converts density-independent units to pixels, for example 18 at density 2.0 gives 36.
   */
  private static int dp(Context context, int value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  /**
   * Deletes both the shader-cache directory under the cache dir and the cache directory under the
   * files dir.
   */
  private static void purgeShaderCache(Context context) {
    File shaderCache = new File(context.getCacheDir(), "shader-cache");
    deleteRecursively(shaderCache);
    File emuCache = new File(context.getFilesDir(), "cache");
    deleteRecursively(emuCache);
  }

  /**
   * Children are removed before their parent because File.delete cannot remove a non-empty
   * directory; listFiles returns null for a plain file, so files fall straight through to delete.
   */
  private static void deleteRecursively(File path) {
    if (path == null || !path.exists()) {
      return;
    }
    File[] children = path.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteRecursively(child);
      }
    }
    path.delete();
  }
}
