/*
 * Forwards purchase SDK callbacks to the Unity object "PPP_PluginObject_MMBillingEventManager",
 * using the callback's own name as the Unity method name. The four download/apply events send an
 * empty string. Init, billing and query results send a JSON string holding the status code, the
 * SDK's reason text and, for billing and query, order details. onInitFinish also sets the shared
 * PPPMMBillingState.isInitialized flag that gates PPPMMBillingPlugin's calls. One instance is
 * created on the first getInstance call and reused afterwards.
 */
package com.talrania.mmbilling;

import android.util.Log;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPListener implements OnPurchaseListener {

	private static IAPListener _instance;
	public static IAPListener getInstance() {
		if (_instance == null)
			_instance = new IAPListener();
		return _instance;
	}
	
	private final String TAG = "PPP-MMBillingPlugin-IAPListener";
	
	protected IAPListener() {}

	@Override
	public void onAfterApply() {
		Unity3DUtils.UnitySendMessage("PPP_PluginObject_MMBillingEventManager", "onAfterApply", "");
	}

	@Override
	public void onAfterDownload() {
		Unity3DUtils.UnitySendMessage("PPP_PluginObject_MMBillingEventManager", "onAfterDownload", "");
	}

	@Override
	public void onBeforeApply() {
		Unity3DUtils.UnitySendMessage("PPP_PluginObject_MMBillingEventManager", "onBeforeApply", "");
	}

	@Override
	public void onBeforeDownload() {
		Unity3DUtils.UnitySendMessage("PPP_PluginObject_MMBillingEventManager", "onBeforeDownload", "");
	}

	@Override
	public void onInitFinish(int code) {
		Log.d(TAG, "Init finish, status code = " + code);
		
		// Only status code 100 sets the flag. Any other code is still reported to Unity but leaves
		// every gated plugin call returning early.
		if (code == 100) {
			PPPMMBillingState.isInitialized = true;
		}
		
		// The SDK gives two texts for the same code; both are passed through unchanged.
		String devReason  = Purchase.getReason(code);
        String usrReason  = Purchase.getDescription(code);
        
        //build the json object from the result and send it to the manager
        JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("code", code);
			jsonObject.put("devReason", devReason);
			jsonObject.put("usrReason", usrReason);
			String encodedParameter = jsonObject.toString();
			Unity3DUtils.UnitySendMessage("PPP_PluginObject_MMBillingEventManager", "onInitFinish", encodedParameter);	
		} catch (JSONException e) {
			Log.d(TAG, "onInitFinish() - JSonException occurred.");
		}
	}

	/**
	 * Unsubscribe results are not forwarded to Unity.
	 */
	@Override
	public void onUnsubscribeFinish(int code) {
	}

	@Override
	public void onBillingFinish(int code, HashMap info) {
		Log.d(TAG, "billing finish, status code = " + code);
		
		String devReason = Purchase.getReason(code);
        String usrReason = Purchase.getDescription(code);
        
        /**
		 * Note: You can get more details from the HashMap
		 * For more detail, You can look at SDK api
		 */
        String leftDay = "";
        String orderID = "";
        String payCode = "";
        String tradeID = "";
        String orderType = "";
        // Each field absent from the map or blank after trimming becomes "", so the JSON always
        // carries all four string keys. A non-blank value is sent untrimmed, so " 12 " stays " 12
        // ". Non-String map values throw ClassCastException out of this callback.
        if(info != null)
        {
	        leftDay = (String)info.get("LeftDay");
	        if(leftDay == null || leftDay.trim().length() == 0)
				leftDay = "";
	        
	        orderID	= (String)info.get("OrderId");
	        if(orderID == null || orderID.trim().length() == 0)
				orderID = "";

	        payCode	= (String)info.get("Paycode");
	        if(payCode == null || payCode.trim().length() == 0)
				payCode = "";

	        tradeID	= (String)info.get("TradeID");
	        if(tradeID == null || tradeID.trim().length() == 0)
				tradeID = "";

			orderType = (String)info.get("OrderType");
			if(orderType != null && orderType.trim().length() != 0)
			{
				
			}
		}
        
        //build the json object from the result and send it to the manager
        JSONObject jsonObject = new JSONObject();
		try {
			 
			// JSON keys differ from the SDK map keys ("OrderId" becomes "orderID"), and the Unity
			// side reads these JSON names. Example:
			// {"code":…,"devReason":…,"usrReason":…,"leftDay":"","orderID":"…","payCode":"…","tradeID":""}.
			jsonObject.put("code", code);
			jsonObject.put("devReason", devReason);
			jsonObject.put("usrReason", usrReason);
			jsonObject.put("leftDay", leftDay);
			jsonObject.put("orderID", orderID);
			jsonObject.put("payCode", payCode);
			jsonObject.put("tradeID", tradeID);
			String encodedParameter = jsonObject.toString();
			Unity3DUtils.UnitySendMessage("PPP_PluginObject_MMBillingEventManager", "onBillingFinish", encodedParameter);
		} catch (JSONException e) {
			Log.d(TAG, "onBillingFinish() - JSonException occurred.");
		}
	}

	
	
	@Override
	public void onQueryFinish(int code, HashMap info) {
		Log.d(TAG, "license finish, status code = " + code);
		
		String devReason = Purchase.getReason(code);
        String usrReason = Purchase.getDescription(code);
        
        /**
		 * Note: You can get more details from the HashMap
		 * For more detail, You can look at SDK api
		 */
		String leftDay	= "";
		String orderID	= "";
		String payCode	= "";
		String tradeID	= "";
		String orderType = "";
		if(info != null)
		{
			leftDay	= (String)info.get("LeftDay");
			if(leftDay == null || leftDay.trim().length() == 0)
				leftDay = "";

			orderID	= (String)info.get("OrderId");
			if(orderID == null || orderID.trim().length() == 0)
				orderID = "";

			payCode	= (String)info.get("Paycode");
			if(payCode == null || payCode.trim().length() == 0)
				payCode = "";

			tradeID	= (String)info.get("TradeID");
			if(tradeID == null || tradeID.trim().length() == 0)
				tradeID = "";

			orderType = (String)info.get("OrderType");
			if(orderType != null && orderType.trim().length() != 0)
			{
			
			}
		}
        
        //build the json object from the result and send it to the manager
        JSONObject jsonObject = new JSONObject();
		try {
			// Same payload shape as onBillingFinish, delivered under the Unity method name
			// "onQueryFinish".
			jsonObject.put("code", code);
			jsonObject.put("devReason", devReason);
			jsonObject.put("usrReason", usrReason);
			jsonObject.put("leftDay", leftDay);
			jsonObject.put("orderID", orderID);
			jsonObject.put("payCode", payCode);
			jsonObject.put("tradeID", tradeID);
			String encodedParameter = jsonObject.toString();
			Unity3DUtils.UnitySendMessage("PPP_PluginObject_MMBillingEventManager", "onQueryFinish", encodedParameter);
		} catch (JSONException e) {
			Log.d(TAG, "onQueryFinish() - JSonException occurred.");
			e.printStackTrace();
		}
	}

}
