/*
 * Stand-in for the Google Play in-app billing helper, which can't be had here. There is no store:
 * it answers unpaid. Nothing is owned and every purchase fails, unless a test's own call
 * (setOwnedForTest) makes a product owned; store details exist only where a test gives them
 * (setDetailsForTest).
 */
package com.brideno.core.inappbilling.util;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IabHelper
{
	static final Set<String>				owned		= new HashSet<String>();
	static final Map<String, SkuDetails>	details		= new HashMap<String, SkuDetails>();

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public IabHelper(Context context)
	{
	}

	public static void setOwnedForTest(String sku)
	{
		owned.add(sku);
	}

	public static void setDetailsForTest(String sku, String description, String price)
	{
		details.put(sku, new SkuDetails(description, price));
	}

	public static void resetForTest()
	{
		owned.clear();
		details.clear();
	}

	/** Nothing runs in the background here, so there is nothing to end. */
	public void flagEndAsync()
	{
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener)
	{
		Inventory inventory = new Inventory();
		for (String sku : moreSkus)
		{
			if (querySkuDetails && details.containsKey(sku)) inventory.skuDetails.put(sku, details.get(sku));
			if (owned.contains(sku)) inventory.purchases.put(sku, new Purchase(sku, ""));
		}
		listener.onQueryInventoryFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload)
	{
		if (owned.contains(sku))
		{
			listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(sku, developerPayload));
		}
		else
		{
			listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No store here: not purchased"), null);
		}
	}
}
