/*
 * Nothing sets currentActivity here; a test must assign it, while Unity sets it to its own
 * activity.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's UnityPlayer, which a Unity build provides. It only holds the
 * current activity and records each message sent to the engine: printed on one line and kept in
 * {@link #messages} for the example and the tests.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message as "gameObject.methodName: message", in the order sent. */
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String line = gameObject + "." + methodName + ": " + message;
        System.out.println("UnitySendMessage " + line);
        synchronized (messages) {
            messages.add(line);
        }
    }
}
