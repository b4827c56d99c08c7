package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Unity's UnityPlayer, the host that loads the plug-in: only the two members that
 * Unity3DUtils reaches by reflection. Each message is printed and kept in a list that tests read.
 * Not packaged; a game supplies the real class.
 */
public class UnityPlayer {

	public static Activity currentActivity;

	/** Every message sent so far, as {gameObject, method, param}. */
	public static final List<String[]> messages = new ArrayList<String[]>();

	/**
	 * Unlike Unity's, which calls the method on the named GameObject, this only prints and records
	 * the message.
	 */
	public static void UnitySendMessage(String gameObject, String method, String param) {
		System.out.println("UnitySendMessage: " + gameObject + "." + method + "(" + param + ")");
		messages.add(new String[] { gameObject, method, param });
	}
}
