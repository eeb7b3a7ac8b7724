package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Play's in-app billing service (API 3), which only the Play Store app
 * provides. It answers the calls IabHelper makes with Play's response codes and Bundle keys. It
 * owns nothing at start, and its purchase screen, PurchaseActivity, answers unpaid.
 */
public class InAppBillingService
{
	private static InAppBillingService	sInstance;

	private final Context	mContext;

	/**
	 * Owned purchases: SKU to { purchase data JSON, signature }.
	 */
	public final Map<String, String[]>	owned	= new LinkedHashMap<String, String[]>();

	private InAppBillingService(Context context)
	{
		mContext = context;
	}

	/**
	 * One instance for each application.
	 */
	public static synchronized InAppBillingService getInstance(Context context)
	{
		Context app = context.getApplicationContext();
		if (sInstance == null || sInstance.mContext != app)
		{
			sInstance = new InAppBillingService(app);
		}
		return sInstance;
	}

	/**
	 * 0 for API 3 in-app items of this application, else 3 (billing unavailable).
	 */
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return apiVersion == 3 && "inapp".equals(type) && mContext.getPackageName().equals(packageName) ? 0 : 3;
	}

	/**
	 * Ignores the continuation token and returns every owned purchase at once, unlike Play, which
	 * pages long lists and returns INAPP_CONTINUATION_TOKEN.
	 */
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (Map.Entry<String, String[]> purchase : owned.entrySet())
		{
			skus.add(purchase.getKey());
			data.add(purchase.getValue()[0]);
			signatures.add(purchase.getValue()[1]);
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", isBillingSupported(apiVersion, packageName, type));
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	/**
	 * 7 (item already owned) for an owned SKU; else BUY_INTENT opens the purchase screen.
	 */
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		// Ignores developerPayload and puts a plain Intent under BUY_INTENT, unlike Play, which
		// stores the payload in the purchase data and returns a PendingIntent.
		int response = isBillingSupported(apiVersion, packageName, type);
		if (response == 0 && owned.containsKey(sku))
		{
			response = 7;
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", response);
		if (response == 0)
		{
			bundle.putParcelable("BUY_INTENT", new Intent(mContext, PurchaseActivity.class));
		}
		return bundle;
	}

	/**
	 * Drops the owned purchase with this token and answers 0; 8 (item not owned) for any other.
	 */
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		for (Iterator<String[]> it = owned.values().iterator(); it.hasNext();)
		{
			try
			{
				if (new JSONObject(it.next()[0]).getString("purchaseToken").equals(purchaseToken))
				{
					it.remove();
					return 0;
				}
			}
			catch (JSONException e)
			{
				// No token in this purchase: not the one asked for.
			}
		}
		return 8;
	}
}
