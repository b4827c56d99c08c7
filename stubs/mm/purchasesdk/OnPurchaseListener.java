package mm.purchasesdk;

import java.util.HashMap;

/**
 * Stand-in for the billing SDK's listener interface: the eight callbacks that IAPListener
 * overrides. Not packaged; a game supplies the real SDK.
 */
public interface OnPurchaseListener {

	void onAfterApply();

	void onAfterDownload();

	void onBeforeApply();

	void onBeforeDownload();

	void onInitFinish(int code);

	void onUnsubscribeFinish(int code);

	void onBillingFinish(int code, HashMap info);

	void onQueryFinish(int code, HashMap info);
}
