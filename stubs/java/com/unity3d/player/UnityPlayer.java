// Stand-in for Unity's UnityPlayer: the Unity engine is not here. UnitySendMessage prints
// "UnitySendMessage obj method arg" and keeps each call for the launcher and the tests.
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
	public static final List<String> messages = new CopyOnWriteArrayList<String>();

	public static void UnitySendMessage(String obj, String method, String arg) {
		String line = "UnitySendMessage " + obj + " " + method + " " + arg;
		messages.add(line);
		System.out.println(line);
	}
}
