// Stand-in for Unity's UnityPlayer: the game's current activity, and messages sent to the game's objects.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    public static Activity currentActivity;

    /** Every message sent to the game, in order: {object, method, message}. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    /** Prints one line per message, as the game would receive it. */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Unlike Unity, nothing is delivered to a game object.
        messages.add(new String[] {gameObject, methodName, message});
        System.out.println("UnitySendMessage " + gameObject + " " + methodName + " " + message);
    }
}
