/*
 * Immutable pair of a billing response code and a message; any code but 0 is a failure, a user
 * cancel (1) included.
 */
package jp.co.monobit.payment.util;

/**
 * Outcome of a billing call. The response is a Google Play billing (API 3) response code.
 */
public class IabResult
{
	private final int		mResponse;
	private final String	mMessage;

	public IabResult(int response, String message)
	{
		mResponse = response;
		mMessage = message;
	}

	public int getResponse()
	{
		return mResponse;
	}

	public String getMessage()
	{
		return mMessage;
	}

	public boolean isFailure()
	{
		return mResponse != IabHelper.BILLING_RESPONSE_RESULT_OK;
	}
}
