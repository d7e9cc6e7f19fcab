/*
 * Stand-in for Unity's player (the Unity engine is not rebuilt here): UnitySendMessage logs each
 * message and keeps it, so a run can see what the game would receive.
 */
package com.unity3d.player;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A plain class in this stub, unlike Unity's UnityPlayer, which is a FrameLayout holding the
 * running game.
 */
public class UnityPlayer {

	/** Every message sent, as "gameObject.methodName(message)", oldest first. */
	public static final List<String> sentMessages = new CopyOnWriteArrayList<String>();

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		String sent = gameObject + "." + methodName + "(" + message + ")";
		Log.i("UnityPlayer", "UnitySendMessage " + sent);
		sentMessages.add(sent);
	}
}
