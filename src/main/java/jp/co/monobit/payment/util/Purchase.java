/*
 * Parses the purchase JSON once in the constructor and keeps the raw text and signature unchanged,
 * so they can be passed on as received.
 */
package jp.co.monobit.payment.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase: Google Play's purchase data JSON and its signature.
 */
public class Purchase
{
	private final String	mSku;
	private final String	mDeveloperPayload;
	private final String	mToken;
	private final String	mOriginalJson;
	private final String	mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
	{
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// Only productId is required, and its absence throws JSONException, which IabHelper turns
		// into error 6. The other keys are read with optString and never fail.
		mSku = o.getString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String getSku()
	{
		return mSku;
	}

	public String getDeveloperPayload()
	{
		return mDeveloperPayload;
	}

	public String getToken()
	{
		return mToken;
	}

	public String getOriginalJson()
	{
		return mOriginalJson;
	}

	public String getSignature()
	{
		return mSignature;
	}
}
