/* Stand-in for the in-app billing helper's store details of a product (see IabHelper). */
package com.brideno.core.inappbilling.util;

public class SkuDetails
{
	private final String	description;
	private final String	price;

	public SkuDetails(String description, String price)
	{
		this.description = description;
		this.price = price;
	}

	public String getDescription()
	{
		return description;
	}

	public String getPrice()
	{
		return price;
	}
}
