/*
 * Tests PPPMMBillingPlugin and IAPListener against the Purchase class on the classpath, which
 * reports only unpaid results. Calls go through the plug-in to Purchase, Purchase answers the
 * listener, and the listener sends JSON to Unity, so each test reads the last message's JSON.
 * PPPMMBillingState.isInitialized and the UnityPlayer message list are static and reset in setUp.
 */
package com.talrania.mmbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import mm.purchasesdk.Purchase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PPPMMBillingPluginTest {

	@Before
	public void setUp() {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.messages.clear();
		// Static flag; without resetting it, one test's successful init would let the next test's
		// order and query through.
		PPPMMBillingState.isInitialized = false;
	}

	/** The JSON of the last message, checked to be sent to the billing manager as method. */
	private JSONObject last(String method) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		String[] message = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
		assertEquals("PPP_PluginObject_MMBillingEventManager", message[0]);
		assertEquals(method, message[1]);
		// The param is parsed as JSON, so a param that is not JSON fails the test here.
		return new JSONObject(message[2]);
	}

	private void initialized() throws Exception {
		PPPMMBillingPlugin.init("app-id", "app-key");
		// Idles and checks the init answer, so later last() calls do not pick up the init message.
		last("onInitFinish");
	}

	@Test
	public void initWithAppIdAndKeyIsReady() throws Exception {
		PPPMMBillingPlugin.init("app-id", "app-key");
		JSONObject result = last("onInitFinish");
		assertEquals(100, result.getInt("code"));
		// Reason and description come from Purchase's static lookups by code, under devReason and
		// usrReason.
		assertEquals(Purchase.getReason(100), result.getString("devReason"));
		assertEquals(Purchase.getDescription(100), result.getString("usrReason"));
		assertTrue(PPPMMBillingState.isInitialized);
	}

	@Test
	public void failedInitDropsLaterCalls() throws Exception {
		// An empty app id makes Purchase report INIT_FAILED, and the flag stays false.
		PPPMMBillingPlugin.init("", "app-key");
		assertEquals(Purchase.INIT_FAILED, last("onInitFinish").getInt("code"));
		assertFalse(PPPMMBillingState.isInitialized);
		// Cleared first, so the empty list after idling shows that order and query sent nothing.
		UnityPlayer.messages.clear();
		PPPMMBillingPlugin.order("P1");
		PPPMMBillingPlugin.query("P1");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(UnityPlayer.messages.isEmpty());
	}

	@Test
	public void orderInEachFormReportsNotPaid() throws Exception {
		initialized();
		PPPMMBillingPlugin.order("P1");
		JSONObject result = last("onBillingFinish");
		assertEquals(Purchase.NOT_PAID, result.getInt("code"));
		assertEquals("P1", result.getString("payCode"));
		// The count and autoRenew forms still report their own payCode.
		PPPMMBillingPlugin.order("P2", 2);
		assertEquals("P2", last("onBillingFinish").getString("payCode"));
		PPPMMBillingPlugin.order("P3", 1, true);
		assertEquals("P3", last("onBillingFinish").getString("payCode"));
	}

	@Test
	public void queryInBothFormsReportsNotOrdered() throws Exception {
		initialized();
		PPPMMBillingPlugin.query("P1");
		JSONObject result = last("onQueryFinish");
		assertEquals(Purchase.NOT_ORDERED, result.getInt("code"));
		assertEquals("P1", result.getString("payCode"));
		// With no trade id, Purchase leaves the TradeID key out of the map, and it arrives as "".
		assertEquals("", result.getString("tradeID"));
		PPPMMBillingPlugin.query("P2", "T9");
		result = last("onQueryFinish");
		assertEquals("P2", result.getString("payCode"));
		assertEquals("T9", result.getString("tradeID"));
	}

	@Test
	public void missingOrBlankValuesArriveAsEmptyStrings() throws Exception {
		HashMap<String, String> info = new HashMap<String, String>();
		info.put("LeftDay", "  ");
		info.put("OrderId", null);
		info.put("Paycode", "P1");
		// Called directly on the listener, skipping Purchase, to feed values Purchase never
		// produces: blank "  " and null both become "", the missing TradeID key becomes "", and
		// "P1" passes through.
		IAPListener.getInstance().onBillingFinish(Purchase.NOT_PAID, info);
		JSONObject result = last("onBillingFinish");
		assertEquals("", result.getString("leftDay"));
		assertEquals("", result.getString("orderID"));
		assertEquals("P1", result.getString("payCode"));
		assertEquals("", result.getString("tradeID"));
		// A null map is expected to give "" for the fields read, as shown for payCode.
		IAPListener.getInstance().onQueryFinish(Purchase.NOT_ORDERED, null);
		assertEquals("", last("onQueryFinish").getString("payCode"));
	}

	@Test
	public void sdkSettingsReachTheSdkOnceInitialized() throws Exception {
		initialized();
		// Compared with what Purchase returns for a null context.
		assertEquals(Purchase.getInstance().getSDKVersion(null), PPPMMBillingPlugin.getSDKVersion());
		// Purchase's bodies for these calls are empty, so this only checks that they do not throw
		// once initialized.
		PPPMMBillingPlugin.setTimeout(5000, 5000);
		PPPMMBillingPlugin.enableCache(true);
		PPPMMBillingPlugin.clearCache();
	}

	@Test
	public void sdkEventsAreForwarded() {
		IAPListener listener = IAPListener.getInstance();
		// No init and no idling here: messages are read by index from 0, so these four are
		// expected to be sent right away and in call order, with setUp's clear making index 0 the
		// first.
		listener.onBeforeDownload();
		listener.onAfterDownload();
		listener.onBeforeApply();
		listener.onAfterApply();
		String[] expected = { "onBeforeDownload", "onAfterDownload", "onBeforeApply", "onAfterApply" };
		for (int i = 0; i < expected.length; i++) {
			assertEquals("PPP_PluginObject_MMBillingEventManager", UnityPlayer.messages.get(i)[0]);
			assertEquals(expected[i], UnityPlayer.messages.get(i)[1]);
		}
	}
}
