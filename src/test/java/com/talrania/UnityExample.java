package com.talrania;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.talrania.miscfeature.PPPMiscPlugin;
import com.talrania.mmbilling.PPPMMBillingPlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: does Unity's part and no more, under Robolectric. It makes an Activity Unity's
 * current one and calls the plug-in as a C# script would; the UnityPlayer stand-in prints each
 * message that reaches Unity. Left out of the plain test run; see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	@Test
	public void run() {
		// The plug-in reaches the activity through this field, so it must be set before the first
		// plug-in call.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// Both values must be non-empty, or init fails and the order and query below send nothing.
		PPPMMBillingPlugin.init("example-app-id", "example-app-key");
		PPPMMBillingPlugin.order("PAYCODE0001");
		PPPMMBillingPlugin.query("PAYCODE0001");
		// This runs what the plug-in queued on the main looper; only then are those messages
		// printed.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("getPackageName: " + PPPMiscPlugin.instance().getPackageName());
	}
}
