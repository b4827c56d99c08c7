/*
 * Finds UnityPlayer's static currentActivity field and UnitySendMessage method by reflection,
 * once, in a static initializer, and offers them as plain static calls. When a lookup fails, the
 * cached member stays null. getActivity and the focus helper then return null, and
 * UnitySendMessage only logs its arguments.
 */
package com.talrania.mmbilling;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Unity3DUtils {

	protected static String tag = "Unity3DUtils";

	private static Class<?> _unityPlayerClass = null;
	private static Field _unityPlayerActivityField = null;
	private static Method _unitySendMessageMethod = null;

	static {
		// look up the UnityPlayer class and its members through reflection
		try {
			// The lookups run in order and stop at the first failure. For example, if the field is
			// missing, the method lookup never runs and stays null too.
			_unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
			_unityPlayerActivityField = _unityPlayerClass
					.getField("currentActivity");
			_unitySendMessageMethod = _unityPlayerClass.getMethod(
					"UnitySendMessage", String.class, String.class, String.class);
		} catch (ClassNotFoundException e) {
			Log.i("PPP", "could not find UnityPlayer class: " + e.getMessage());
		} catch (NoSuchFieldException e) {
			Log.i("PPP",
					"could not find currentActivity field: " + e.getMessage());
		} catch (Exception e) {
			Log.i("PPP",
					"unkown exception occurred locating UnityPlayer.currentActivity: "
							+ e.getMessage());
		}
	}

	public static Activity getActivity() {
		if (_unityPlayerActivityField != null) {
			try {
				// The field is static, so the object passed to get is ignored. It is re-read on
				// every call, so it returns whichever activity Unity currently holds.
				return (Activity) _unityPlayerActivityField
						.get(_unityPlayerClass);
			} catch (Exception e) {
				Log.i("PPP", "error getting currentActivity: " + e.getMessage());
			}
		}
		return null;
	}

	public static View getCurrentFocus_of_UnityPlayerActivity() {
		Activity activity = getActivity();
		if (activity != null)
			return activity.getCurrentFocus();
		return null;
	}

	public static void UnitySendMessage(String gameObject, String method,
			String param) {
		if (_unitySendMessageMethod != null) {
			try {
				// Invoked with a null target because the method is static. Exceptions from Unity's
				// side arrive wrapped in InvocationTargetException and are only logged; all three
				// log lines use the same text whatever the cause.
				_unitySendMessageMethod.invoke(null, gameObject, method, param);
			} catch (IllegalArgumentException e) {
				Log.i("PPP",
						"could not find UnitySendMessage method: "
								+ e.getMessage());
			} catch (IllegalAccessException e) {
				Log.i("PPP",
						"could not find UnitySendMessage method: "
								+ e.getMessage());
			} catch (InvocationTargetException e) {
				Log.i("PPP",
						"could not find UnitySendMessage method: "
								+ e.getMessage());
			}
		} else {
			// Without Unity present, messages are logged rather than delivered, so callers still
			// return normally.
			Log.i("PPP", "UnitySendMessage: " + gameObject + ", " + method
					+ ", " + param);
		}
	}
}
