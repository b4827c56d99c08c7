/*
 * Static front end to the purchase SDK. init registers the shared IAPListener and starts the SDK
 * setup on the UI thread of Unity's current activity. Setup completes asynchronously, when
 * IAPListener.onInitFinish sets PPPMMBillingState.isInitialized. Until then, order, query,
 * setTimeout, enableCache and clearCache return without doing anything. Order and query calls are
 * posted to the UI thread, their exceptions are only printed, and their outcomes reach Unity
 * through the listener.
 */
package com.talrania.mmbilling;

import android.util.Log;

import mm.purchasesdk.Purchase;

public class PPPMMBillingPlugin {
	
	private static final String TAG = "PPP-MMBillingPlugin";
	protected static Purchase purchase;
    protected static IAPListener listener;
	
	public static void init(String appId, String appKey){
		// The flag is only set by the init callback, so calling init twice before that callback
		// arrives posts a second setup.
		if (PPPMMBillingState.isInitialized)
			return;
		
		//Prepare purchase listener
		Log.d(TAG, "Getting IAPListener...");
        listener = IAPListener.getInstance();
        
        // Needs Unity's current activity; if Unity3DUtils.getActivity returns null, this call
        // throws to the caller.
        Unity3DUtils.getActivity().runOnUiThread(new Runnable(){
        	public void run(){
        		try{
        			//Get purchase instance
        			Log.d(TAG, "Getting Purchase...");
        	        // appId and appKey are captured by the Runnable and applied before init, which
        	        // the SDK needs ahead of purchase.init.
        	        purchase = Purchase.getInstance();
        	        purchase.setAppInfo(appId, appKey);

        	        //Call init payment method
        	        Log.d(TAG, "Init Purchase..." + Unity3DUtils.getActivity().toString());
        	        purchase.init(Unity3DUtils.getActivity(), listener);
        		}
        		catch(Exception e)
        		{
        			e.printStackTrace();
        		}
        	}
        });
	}
	
	public static void order(String paycode) {
		Log.d(TAG, "Purchase.order:" + paycode);
		if (!PPPMMBillingState.isInitialized)
			return;
		
		Unity3DUtils.getActivity().runOnUiThread(new Runnable(){
    		public void run(){
    			try{
    				purchase.order(Unity3DUtils.getActivity(), paycode, listener);
    			}
    			catch(Exception e)
    			{
    				e.printStackTrace();
    			}
    		}
    	});
	}
	
	/**
	 * Same as the single-paycode order, with a quantity passed through to the SDK.
	 */
	public static void order(String paycode, int orderCount) {
		Log.d(TAG, "Purchase.order:" + paycode + ",count:" + orderCount);
		if (!PPPMMBillingState.isInitialized)
			return;
		
		Unity3DUtils.getActivity().runOnUiThread(new Runnable(){
    		public void run(){
    			try{
    				purchase.order(Unity3DUtils.getActivity(), paycode, orderCount, listener);
    			}
    			catch(Exception e)
    			{
    				e.printStackTrace();
    			}
    		}
    	});
	}
	
	/**
	 * Adds an auto-renew choice, which also shows in the log line as ",AutoRenew".
	 */
	public static void order(String paycode, int orderCount, boolean autoRenew) {
		Log.d(TAG, "Purchase.order:" + paycode + ",count:" + orderCount + (autoRenew ? ",AutoRenew" : ""));
		if (!PPPMMBillingState.isInitialized)
			return;

		Unity3DUtils.getActivity().runOnUiThread(new Runnable(){
    		public void run(){
    			try{
    				purchase.order(Unity3DUtils.getActivity(), paycode, orderCount, autoRenew, listener);
    			}
    			catch(Exception e)
    			{
    				e.printStackTrace();
    			}
    		}
    	});
	}
	
	public static void query(String paycode) {
		Log.d(TAG, "Purchase.query:" + paycode);
		if (!PPPMMBillingState.isInitialized)
			return;

		Unity3DUtils.getActivity().runOnUiThread(new Runnable(){
    		public void run(){
    			try{
    				purchase.query(Unity3DUtils.getActivity(), paycode, listener);
    			}
    			catch(Exception e)
    			{
    				e.printStackTrace();
    			}
    		}
    	});
	}
	
	/**
	 * Queries by paycode plus a trade id; the result arrives in IAPListener.onQueryFinish.
	 */
	public static void query(String paycode, String tradeId) {
		Log.d(TAG, "Purchase.query:" + paycode + ",tradeId:" + tradeId );
		if (!PPPMMBillingState.isInitialized)
			return;

		Unity3DUtils.getActivity().runOnUiThread(new Runnable(){
    		public void run(){
    			try{
    				purchase.query(Unity3DUtils.getActivity(), paycode, tradeId, listener);
    			}
    			catch(Exception e)
    			{
    				e.printStackTrace();
    			}
    		}
    	});
	}
	
	public static String getSDKVersion() {
		// Not gated by the init flag: before init's Runnable has run, purchase is null and this
		// throws.
		return purchase.getSDKVersion(Unity3DUtils.getActivity());
	}
	
	public static void setTimeout(int connTimeout, int dataTimeout) {
		if (!PPPMMBillingState.isInitialized)
			return;

		// Unlike order and query, this runs on the calling thread rather than being posted to the
		// UI thread.
		purchase.setTimeout(connTimeout, dataTimeout);
	}
	
	public static void enableCache(boolean enable) {
		if (!PPPMMBillingState.isInitialized)
			return;

		purchase.enableCache(enable);
	}
	
	public static void clearCache() {
		if (!PPPMMBillingState.isInitialized)
			return;

		purchase.clearCache(Unity3DUtils.getActivity());
	}
	
}
