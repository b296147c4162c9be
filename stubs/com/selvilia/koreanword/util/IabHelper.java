// Stand-in for Google Play in-app billing, which can't be had here. It never charges anything:
// a purchase answers "not purchased" and a restore finds nothing, unless a test has recorded the
// purchase itself with recordPurchase, as Play would after a real payment.
package com.selvilia.koreanword.util;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	private static final Set<String> s_setPurchased = new HashSet<String>();

	public interface OnIabFinishedListener {
		void onIabFinished(IabResult result);
	}

	/** Records a purchase of the item, as Play would after a payment. For tests only. */
	public static void recordPurchase(String sku) {
		s_setPurchased.add(sku);
	}

	/** Forgets every recorded purchase. For tests only. */
	public static void clearPurchases() {
		s_setPurchased.clear();
	}

	public boolean isPurchased(String sku) {
		return s_setPurchased.contains(sku);
	}

	public void launchPurchaseFlow(String sku, OnIabFinishedListener listener) {
		if (isPurchased(sku))
			listener.onIabFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful."));
		else
			listener.onIabFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable: the item was not purchased."));
	}

	public void restorePurchase(String sku, OnIabFinishedListener listener) {
		if (isPurchased(sku))
			listener.onIabFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase restored."));
		else
			listener.onIabFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "No purchase to restore."));
	}
}
