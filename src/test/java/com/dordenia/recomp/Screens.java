package com.dordenia.recomp;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * What a user sees and touches in the tests: the visible texts of a window, and clicks on them.
 */
final class Screens {
    private Screens() {}

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        for (View found : visible(view, TextView.class)) texts.add(((TextView) found).getText().toString());
        return texts;
    }

    static <T extends View> List<T> visible(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return found;
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); ++i) found.addAll(visible(group.getChildAt(i), type));
        }
        return found;
    }

    static void click(View window, String text) {
        TextView target = null;
        for (TextView view : visible(window, TextView.class)) {
            if (view.getText().toString().equals(text)) target = view;
        }
        assertNotNull("no visible \"" + text + "\" in " + texts(window), target);
        target.performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the launcher's single worker thread to finish what it was given.
     */
    static void awaitWorker(Activity launcher) throws Exception {
        ExecutorService worker = ReflectionHelpers.getField(launcher, "worker");
        worker.submit(() -> { }).get();
    }

    /**
     * Waits for the worker, then runs what it posted to the screen.
     */
    static void finishWork(Activity launcher) throws Exception {
        awaitWorker(launcher);
        idle();
    }
}
