/* Stand-in for the in-app billing helper's result (see IabHelper). */
package com.brideno.core.inappbilling.util;

public class IabResult
{
	public static final int	BILLING_RESPONSE_RESULT_OK					= 0;
	public static final int	BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE	= 3;

	private final int		response;
	private final String	message;

	/**
	 * Stores message unchanged; the billing sample's IabResult appends the response's description.
	 */
	public IabResult(int response, String message)
	{
		this.response = response;
		this.message = message;
	}

	public int getResponse()
	{
		return response;
	}

	public String getMessage()
	{
		return message;
	}

	public boolean isSuccess()
	{
		return response == BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	@Override
	public String toString()
	{
		return "IabResult: " + message + " (response " + response + ")";
	}
}
