/*
 * Runs the game: it starts the native runtime with the flags that RaymanSettings builds from the
 * saved settings, hands it the surface of a full-screen SurfaceView, lays the on-screen pad over
 * that surface, and opens the in-game settings on Back. The launcher starts it in a task and
 * process of its own, which cleanupOldGameInstance ends before the next launch.
 */
package com.dordenia.recomp;

import android.app.Activity;
import android.graphics.Color;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;

public class DordeNiaActivity extends Activity
        implements SurfaceHolder.Callback, InputManager.InputDeviceListener {
    private InputManager inputManager;
    private TouchControllerView touchControls;
    /**
     * False when the runtime library could not be loaded; the surface is then not handed on.
     */
    private boolean runtimeLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same storage root as LauncherActivity, so the internal copy is found where it
        // installs it.
        File externalRoot = getExternalFilesDir(null);
        File storageRoot = externalRoot != null ? externalRoot : getFilesDir();
        File gameRoot = RaymanSettings.getConfiguredGameDirectory(this, new File(storageRoot, "game"));
        // cacheRoot is the folder that RaymanSettings.purgeShaderCache drops.
        String[] arguments = RaymanSettings.load(this).buildNativeArguments(gameRoot,
                new File(storageRoot, "user"), new File(getFilesDir(), "cache"),
                new File(getFilesDir(), "rayman-origins-runtime.log"));

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        SurfaceView surface = new SurfaceView(this);
        surface.getHolder().addCallback(this);
        root.addView(surface, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        touchControls = new TouchControllerView(this);
        root.addView(touchControls, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        try {
            System.loadLibrary("dordenia");
            nativeStart(arguments);
            runtimeLoaded = true;
        } catch (UnsatisfiedLinkError error) {
            // As in TouchControllerBridge, a missing runtime is reported, not fatal: the screen
            // and the settings stay usable.
            TextView message = new TextView(this);
            message.setText("Runtime nativo indisponivel: " + error.getMessage());
            message.setTextColor(Color.rgb(255, 184, 55));
            message.setGravity(Gravity.CENTER);
            root.addView(message, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER));
        }
        setContentView(root);

        inputManager = getSystemService(InputManager.class);
        inputManager.registerInputDeviceListener(this, null);
        applySettings();
    }

    @Override
    protected void onDestroy() {
        inputManager.unregisterInputDeviceListener(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Saving applies what needs no restart; a restart recreates the activity, so the runtime
        // starts again with the saved flags.
        RaymanSettings.showDialog(this, this::applySettings, this::recreate);
    }

    /**
     * The system bars stay only in window mode. The pad shows per "Controles na tela", and while
     * "Esconder touch com gamepad" is on it hides as long as a gamepad is connected.
     */
    private void applySettings() {
        RaymanSettings settings = RaymanSettings.load(this);
        WindowInsetsController bars = getWindow().getInsetsController();
        if (RaymanSettings.DISPLAY_WINDOW.equals(settings.displayMode)) {
            bars.show(WindowInsets.Type.systemBars());
        } else {
            bars.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            bars.hide(WindowInsets.Type.systemBars());
        }
        boolean hidden = !settings.showTouchControls
                || (settings.hideTouchWhenGamepad && gamepadConnected());
        touchControls.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    private boolean gamepadConnected() {
        for (int id : inputManager.getInputDeviceIds()) {
            InputDevice device = inputManager.getInputDevice(id);
            if (device != null && (device.supportsSource(InputDevice.SOURCE_GAMEPAD)
                    || device.supportsSource(InputDevice.SOURCE_JOYSTICK))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onInputDeviceAdded(int deviceId) {
        applySettings();
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        applySettings();
    }

    @Override
    public void onInputDeviceChanged(int deviceId) {
        applySettings();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // surfaceChanged always follows with the size.
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (runtimeLoaded) nativeSurfaceChanged(holder.getSurface(), width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (runtimeLoaded) nativeSurfaceChanged(null, 0, 0);
    }

    private static native void nativeStart(String[] arguments);

    /**
     * A null surface with a 0x0 size tells the runtime that the surface is gone.
     */
    private static native void nativeSurfaceChanged(Surface surface, int width, int height);
}
