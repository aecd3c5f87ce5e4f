package com.dordenia.recomp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

/**
 * On-screen pad drawn over the game's surface as plain circles and labels: a left stick and the
 * buttons A, B, X, Y, LB, RB, LT, RT, Back and Start. Each finger is followed on its own, and
 * every change of the pad state goes to TouchControllerBridge in the Xbox 360 pad's (XInput)
 * layout: buttons as bits, the stick from -1 to 1 with up positive, triggers from 0 to 1.
 */
final class TouchControllerView extends View {
    static final int BUTTON_START = 0x0010;
    static final int BUTTON_BACK = 0x0020;
    static final int BUTTON_LEFT_SHOULDER = 0x0100;
    static final int BUTTON_RIGHT_SHOULDER = 0x0200;
    static final int BUTTON_A = 0x1000;
    static final int BUTTON_B = 0x2000;
    static final int BUTTON_X = 0x4000;
    static final int BUTTON_Y = 0x8000;
    /**
     * Indexes in the control arrays below of the stick and of the two triggers, which are axes
     * rather than bits; every other index is a button.
     */
    static final int STICK = 0;
    private static final int LEFT_TRIGGER = 7;
    private static final int RIGHT_TRIGGER = 8;
    private static final String[] LABELS = {"", "A", "B", "X", "Y", "LB", "RB", "LT", "RT", "Back", "Start"};
    private static final int[] BITS = {0, BUTTON_A, BUTTON_B, BUTTON_X, BUTTON_Y,
            BUTTON_LEFT_SHOULDER, BUTTON_RIGHT_SHOULDER, 0, 0,
            BUTTON_BACK, BUTTON_START};
    /**
     * Centers as fractions of the view's width and height, and radii as fractions of its shorter
     * side.
     */
    private static final float[] CENTER_X = {0.16f, 0.86f, 0.93f, 0.79f, 0.86f,
            0.20f, 0.80f, 0.08f, 0.92f, 0.42f, 0.58f};
    private static final float[] CENTER_Y = {0.70f, 0.80f, 0.66f, 0.66f, 0.52f,
            0.12f, 0.12f, 0.12f, 0.12f, 0.90f, 0.90f};
    private static final float[] RADIUS = {0.18f, 0.07f, 0.07f, 0.07f, 0.07f,
            0.06f, 0.06f, 0.06f, 0.06f, 0.06f, 0.06f};

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Which control each finger down holds, by pointer id.
     */
    private final SparseIntArray held = new SparseIntArray();
    private float stickX;
    private float stickY;
    private int sentButtons;
    private float sentLeftX;
    private float sentLeftY;
    private float sentLeftTrigger;
    private float sentRightTrigger;

    TouchControllerView(Context context) {
        super(context);
        label.setColor(Color.WHITE);
        label.setTextAlign(Paint.Align.CENTER);
    }

    float centerX(int control) {
        return CENTER_X[control] * getWidth();
    }

    float centerY(int control) {
        return CENTER_Y[control] * getHeight();
    }

    float radius(int control) {
        return RADIUS[control] * Math.min(getWidth(), getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        int pointer = event.getPointerId(index);
        boolean lastLifted = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            int control = controlAt(event.getX(index), event.getY(index));
            if (control >= 0) held.put(pointer, control);
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            held.delete(pointer);
        } else if (lastLifted) {
            held.clear();
        }
        // The stick follows the finger that holds it, pushed to the rim at most.
        boolean stickHeld = false;
        for (int i = 0; i < event.getPointerCount(); ++i) {
            if (held.get(event.getPointerId(i), -1) != STICK) continue;
            stickHeld = true;
            float dx = (event.getX(i) - centerX(STICK)) / radius(STICK);
            float dy = (centerY(STICK) - event.getY(i)) / radius(STICK);
            float length = (float) Math.hypot(dx, dy);
            float scale = length > 1f ? 1f / length : 1f;
            stickX = dx * scale;
            stickY = dy * scale;
        }
        if (!stickHeld) {
            stickX = 0f;
            stickY = 0f;
        }
        sendState(lastLifted);
        return true;
    }

    /**
     * The stick takes a little more than its circle, a button a third more than its own.
     */
    private int controlAt(float x, float y) {
        for (int control = 0; control < LABELS.length; ++control) {
            float reach = radius(control) * (control == STICK ? 1.5f : 1.33f);
            if (Math.hypot(x - centerX(control), y - centerY(control)) <= reach) return control;
        }
        return -1;
    }

    private boolean pressed(int control) {
        return held.indexOfValue(control) >= 0;
    }

    /**
     * Hands the state on when it changed, and always when asked, as when the last finger lifts.
     */
    private void sendState(boolean always) {
        int buttons = 0;
        for (int control = 0; control < LABELS.length; ++control) {
            if (pressed(control)) buttons |= BITS[control];
        }
        float leftTrigger = pressed(LEFT_TRIGGER) ? 1f : 0f;
        float rightTrigger = pressed(RIGHT_TRIGGER) ? 1f : 0f;
        if (!always && buttons == sentButtons && stickX == sentLeftX && stickY == sentLeftY
                && leftTrigger == sentLeftTrigger && rightTrigger == sentRightTrigger) {
            return;
        }
        sentButtons = buttons;
        sentLeftX = stickX;
        sentLeftY = stickY;
        sentLeftTrigger = leftTrigger;
        sentRightTrigger = rightTrigger;
        // There is no right stick on screen, so its axes stay centered.
        TouchControllerBridge.trySetState(buttons, stickX, stickY, 0f, 0f, leftTrigger, rightTrigger);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int control = 0; control < LABELS.length; ++control) {
            // Longer labels get smaller text, so each stays inside its circle.
            label.setTextSize(radius(control) * (LABELS[control].length() > 2 ? 0.55f : 0.8f));
            // Held controls are drawn brighter, so a press shows.
            fill.setColor(pressed(control) ? Color.argb(170, 255, 184, 55) : Color.argb(90, 255, 255, 255));
            canvas.drawCircle(centerX(control), centerY(control), radius(control), fill);
            canvas.drawText(LABELS[control], centerX(control),
                    centerY(control) - (label.ascent() + label.descent()) / 2, label);
        }
        // The stick's knob, where the finger pushes it.
        fill.setColor(Color.argb(200, 255, 255, 255));
        canvas.drawCircle(centerX(STICK) + stickX * radius(STICK),
                centerY(STICK) - stickY * radius(STICK), radius(STICK) * 0.45f, fill);
    }
}
