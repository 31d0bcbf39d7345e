package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Unity's UnityPlayer, which Unity supplies at run time: it holds the current
 * activity and, in place of the game objects, prints and keeps each message sent to them.
 */
public class UnityPlayer {
    public static Activity currentActivity;
    /** Each message as "object.method(message)", in the order sent. */
    public static final List<String> sentMessages = new ArrayList<>();

    /**
     * Unlike Unity's call, no scene object is looked up or invoked.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        System.out.println(line);
        sentMessages.add(line);
    }
}
