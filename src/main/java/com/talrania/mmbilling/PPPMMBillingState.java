/*
 * Shared flag: IAPListener sets it on init, PPPMMBillingPlugin reads it.
 */
package com.talrania.mmbilling;

public class PPPMMBillingState {
	
	public static boolean isInitialized = false;
	
}
