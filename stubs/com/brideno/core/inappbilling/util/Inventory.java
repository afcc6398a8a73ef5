/* Stand-in for the in-app billing helper's inventory (see IabHelper): what is owned, and the store's details. */
package com.brideno.core.inappbilling.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory
{
	final Map<String, SkuDetails>	skuDetails	= new HashMap<String, SkuDetails>();
	final Map<String, Purchase>		purchases	= new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku)
	{
		return skuDetails.get(sku);
	}

	public Purchase getPurchase(String sku)
	{
		return purchases.get(sku);
	}
}
