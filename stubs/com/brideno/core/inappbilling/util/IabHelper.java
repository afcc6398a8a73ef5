/*
 * Stand-in for the Google Play in-app billing helper, which can't be had here. There is no store:
 * it answers unpaid. Nothing is owned and every purchase fails, unless a test's own call
 * (setOwnedForTest) makes a product owned. The store's details of each product that it sells come
 * from its catalogue, catalogue.txt beside this file; the inventory is reported later on the main
 * thread, as the real helper reports it after its query in the background.
 */
package com.brideno.core.inappbilling.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IabHelper
{
	static final Set<String>				owned		= new HashSet<String>();
	static final Map<String, SkuDetails>	catalogue	= readCatalogue();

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

	public static void resetForTest()
	{
		owned.clear();
	}

	/** Reads catalogue.txt: a line of field names, then ProductID|Description|Price a product; # starts a comment. */
	static Map<String, SkuDetails> readCatalogue()
	{
		Map<String, SkuDetails> catalogue = new HashMap<String, SkuDetails>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(IabHelper.class.getResourceAsStream("catalogue.txt"), StandardCharsets.UTF_8)))
		{
			boolean header = true;
			for (String line; (line = reader.readLine()) != null;)
			{
				if (line.startsWith("#") || line.trim().isEmpty()) continue;
				String[] fields = line.split("\\|");
				if (!header) catalogue.put(fields[0].trim().toLowerCase(), new SkuDetails(fields[1].trim(), fields[2].trim()));
				header = false;
			}
		}
		catch (IOException e)
		{
			throw new IllegalStateException("No store catalogue", e);
		}
		return catalogue;
	}

	/** The query reports through the main thread's queue, which needs no ending. */
	public void flagEndAsync()
	{
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		final Inventory inventory = new Inventory();
		for (String sku : moreSkus)
		{
			if (querySkuDetails && catalogue.containsKey(sku)) inventory.skuDetails.put(sku, catalogue.get(sku));
			if (owned.contains(sku)) inventory.purchases.put(sku, new Purchase(sku, ""));
		}
		new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				public void run()
				{
					listener.onQueryInventoryFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
				}
			});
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
