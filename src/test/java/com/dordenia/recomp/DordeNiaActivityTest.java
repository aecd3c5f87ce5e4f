/*
 * Drives DordeNiaActivity under Robolectric and checks what the runtime was handed by reading the
 * runtime log file, whose path the activity passes among its flags: the flags built from the saved
 * settings, the surface size, and the pad state that touches produce. It also checks the system
 * bars and pad visibility that applySettings sets. Every test starts the game through startGame,
 * which also fires the surface callbacks. The Before step puts a default.xex under the same
 * default game folder that the activity falls back to.
 */
package com.dordenia.recomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DordeNiaActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Same external files root and "game" folder that DordeNiaActivity uses when no other folder
     * is configured, so the asserted --game_data_root matches.
     */
    private final File gameRoot = new File(context.getExternalFilesDir(null), "game");

    @Before
    public void installGame() throws Exception {
        SupportedPhone.install();
        Files.createDirectories(gameRoot.toPath());
        Files.writeString(new File(gameRoot, "default.xex").toPath(), "xex");
    }

    @Test
    public void gameHandsTheRuntimeFlagsFromTheSavedSettingsAndItsSurface() throws Exception {
        RaymanSettings settings = RaymanSettings.load(context);
        // Window mode with fill-screen on: the flags expected below are fullscreen off, no
        // safe-area inset and no letterbox.
        settings.displayMode = RaymanSettings.DISPLAY_WINDOW;
        settings.fillScreen = true;
        settings.save(context);
        startGame();
        List<String> log = runtimeLog();
        assertTrue(log.contains("--game_data_root=" + gameRoot.getAbsolutePath()));
        assertTrue(log.contains("--cache_root=" + new File(context.getFilesDir(), "cache")));
        assertTrue(log.contains("--fullscreen=false"));
        assertTrue(log.contains("--present_safe_area_x=0"));
        assertTrue(log.contains("--present_letterbox=false"));
        // The surface report is the last line because startGame fires surfaceChanged with 1280x720
        // only after setup has run nativeStart.
        assertEquals("surface 1280x720", log.get(log.size() - 1));
    }

    @Test
    public void settingsSaveInPlaceAndRestartRunsTheGameWithTheNewFlags() throws Exception {
        ActivityController<DordeNiaActivity> game = startGame();
        DordeNiaActivity first = game.get();
        // Default settings start full-screen with the system bars hidden.
        assertTrue(runtimeLog().contains("--fullscreen=true"));
        assertFalse(systemBarsShown(first));
        // Back opens the settings dialog, and idling lets it show.
        first.onBackPressed();
        Screens.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View settings = dialog.getWindow().getDecorView();
        List<Spinner> spinners = Screens.visible(settings, Spinner.class);
        // Position 2 of the first spinner is what saves as DISPLAY_WINDOW, as the assert after
        // Save shows.
        spinners.get(0).setSelection(2);
        spinners.get(1).setSelection(0);
        List<EditText> size = Screens.visible(settings, EditText.class);
        size.get(0).setText("wide");
        size.get(1).setText("900");
        // Clicking the checkbox labels toggles them: fill-screen turns off and the on-screen pad
        // turns off.
        Screens.click(settings, "Esticar para preencher a tela");
        Screens.click(settings, "Controles na tela");

        // Save applies in place, so the dialog stays open, and the same activity now shows its
        // bars and hides its pad.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertTrue(dialog.isShowing());
        RaymanSettings saved = RaymanSettings.load(context);
        assertEquals(RaymanSettings.DISPLAY_WINDOW, saved.displayMode);
        // Unparsable text keeps the stored width.
        assertEquals(1280, saved.windowWidth);
        assertEquals(900, saved.windowHeight);
        assertFalse(saved.fillScreen);
        assertEquals(View.GONE, pad(first).getVisibility());
        assertTrue(systemBarsShown(first));

        // The restart button recreates the activity, so a fresh nativeStart logs the new flags;
        // letterbox is now true because fill-screen went off.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Screens.idle();
        assertFalse(dialog.isShowing());
        assertNotSame(first, game.get());
        List<String> log = runtimeLog();
        assertTrue(log.contains("--fullscreen=false"));
        assertTrue(log.contains("--present_letterbox=true"));
    }

    @Test
    public void touchesOnTheStickAndButtonsReachTheRuntimeAsPadState() throws Exception {
        // Touch points come from the pad's own centers and radius, so they land inside each
        // control whatever size the view has; index 1 is A and 8 is RT.
        TouchControllerView pad = pad(startGame().get());
        float stickX = pad.centerX(TouchControllerView.STICK);
        float stickY = pad.centerY(TouchControllerView.STICK);
        float half = pad.radius(TouchControllerView.STICK) / 2;
        float[] a = {pad.centerX(1), pad.centerY(1)};
        float[] rightTrigger = {pad.centerX(8), pad.centerY(8)};
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, new float[] {stickX, stickY}));
        // Half a radius right and half a radius up reads as 0.50,0.50, since dy is centerY minus
        // y; the length of about 0.71 stays under 1, so no clamping happens.
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, new float[] {stickX + half, stickY - half}));
        // Each event lists every finger still down, and touch() gives each one the id of its
        // position, so finger 0 keeps holding the stick.
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 1,
                new float[] {stickX + half, stickY - half}, a));
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 2,
                new float[] {stickX + half, stickY - half}, a, rightTrigger));
        // A alone sets bit 0x1000; the right trigger adds no bit and shows up only as the second
        // trigger value, 1.00.
        assertTrue(runtimeLog().contains(
                "pad buttons=0x1000 left=0.50,0.50 right=0.00,0.00 triggers=0.00,0.00"));
        assertTrue(runtimeLog().contains(
                "pad buttons=0x1000 left=0.50,0.50 right=0.00,0.00 triggers=0.00,1.00"));

        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 2,
                new float[] {stickX + half, stickY - half}, a, rightTrigger));
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 1,
                new float[] {stickX + half, stickY - half}, a));
        // ACTION_UP clears every held finger and forces a send, so the last logged state is all
        // zeros.
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, new float[] {stickX + half, stickY - half}));
        List<String> log = runtimeLog();
        assertEquals("pad buttons=0x0000 left=0.00,0.00 right=0.00,0.00 triggers=0.00,0.00",
                log.get(log.size() - 1));
    }

    @Test
    public void padHidesWhileAGamepadIsConnectedOnlyWithThatSettingOn() {
        DordeNiaActivity game = startGame().get();
        // With the default settings the pad shows, and it hides while a gamepad is connected.
        assertEquals(View.VISIBLE, pad(game).getVisibility());
        connectGamepad(7);
        assertEquals(View.GONE, pad(game).getVisibility());
        disconnect(7);
        assertEquals(View.VISIBLE, pad(game).getVisibility());

        RaymanSettings settings = RaymanSettings.load(context);
        settings.hideTouchWhenGamepad = false;
        settings.save(context);
        // A fresh activity reads the changed setting in onCreate; with it off, a connected gamepad
        // leaves the pad shown.
        game = startGame().get();
        connectGamepad(8);
        assertEquals(View.VISIBLE, pad(game).getVisibility());
    }

    private static ActivityController<DordeNiaActivity> startGame() {
        ActivityController<DordeNiaActivity> game = Robolectric.buildActivity(DordeNiaActivity.class).setup();
        // Reports the game's surface as created and sized, as the system does.
        SurfaceView surface = Screens.visible(game.get().getWindow().getDecorView(), SurfaceView.class).get(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Iterates over a copy, so a callback that changes the holder's list during the loop does
        // not disturb it.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1280, 720);
        }
        return game;
    }

    /**
     * The pad over the game's surface, shown or not.
     */
    private static TouchControllerView pad(DordeNiaActivity game) {
        // Child 0 of the root is the SurfaceView and child 1 is the pad; the error TextView would
        // only be added after both of them.
        ViewGroup root = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        return (TouchControllerView) root.getChildAt(1);
    }

    private static boolean systemBarsShown(DordeNiaActivity game) {
        int bars = WindowInsets.Type.systemBars();
        // The bars count as shown only when every system-bar type is requested visible.
        return (game.getWindow().getInsetsController().getRequestedVisibleTypes() & bars) == bars;
    }

    private List<String> runtimeLog() throws Exception {
        // Same file name that DordeNiaActivity passes to the runtime as its log.
        return Files.readAllLines(new File(context.getFilesDir(), "rayman-origins-runtime.log").toPath());
    }

    /**
     * One finger a point, the finger that acts at index.
     */
    private static MotionEvent touch(int action, int index, float[]... points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; ++i) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal positions, so a finger keeps its id only while every earlier
            // finger stays listed.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        // The acting pointer's index goes in the action's upper bits; the rest is meta state 0,
        // button state 0, precision 1 on both axes, device 0, edge flags 0, a touchscreen source
        // and flags 0.
        return MotionEvent.obtain(0, 0, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                points.length, properties, coords, 0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private void connectGamepad(int id) {
        // The device reports both the gamepad and joystick sources, and gamepadConnected accepts
        // either one.
        shadowOf(context.getSystemService(InputManager.class)).addInputDevice(InputDeviceBuilder
                .newBuilder().setId(id).setName("Gamepad")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        tellListeners(1, id);
    }

    private void disconnect(int id) {
        // The device is removed before the listeners run, so gamepadConnected already finds it
        // gone.
        shadowOf(context.getSystemService(InputManager.class)).removeInputDevice(id);
        tellListeners(2, id);
    }

    /**
     * What the system does on a connect (1) or a disconnect (2): the input device listeners are
     * told through InputManagerGlobal.
     */
    private static void tellListeners(int message, int id) {
        // Reaches the method by name through reflection, the way the platform would notify the
        // listener that DordeNiaActivity registered.
        ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(),
                "sendMessageToInputDeviceListenersLocked",
                ClassParameter.from(int.class, message), ClassParameter.from(int.class, id));
        // The activity registered its listener with a null handler, so the calls are posted to the
        // main looper and run only once it idles.
        Screens.idle();
    }
}
