/*
 * Forwards touch-controller state to a native setState and, after the first UnsatisfiedLinkError,
 * skips the call from then on.
 */
package com.dordenia.recomp;

final class TouchControllerBridge {
  /**
   * volatile so a failure seen on one thread stops calls from all threads.
   */
  private static volatile boolean nativeAvailable = true;

  private TouchControllerBridge() {}

  static void trySetState(
      int buttonMask,
      float leftX,
      float leftY,
      float rightX,
      float rightY,
      float leftTrigger,
      float rightTrigger) {
    if (!nativeAvailable) {
      return;
    }
    try {
      setState(buttonMask, leftX, leftY, rightX, rightY, leftTrigger, rightTrigger);
    } catch (UnsatisfiedLinkError error) {
      nativeAvailable = false;
    }
  }

  static native void setState(
      int buttonMask,
      float leftX,
      float leftY,
      float rightX,
      float rightY,
      float leftTrigger,
      float rightTrigger);
}
