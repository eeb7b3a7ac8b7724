/*
 * Wraps the billing service for in-app items. queryInventoryAsync builds an Inventory from the
 * owned purchases in an AsyncTask. launchPurchaseFlow opens the purchase screen and stores its
 * request code and listener. handleActivityResult, fed by the host activity's onActivityResult,
 * uses those to parse the returned purchase and report it once. startSetup and consumeSync answer
 * on the calling thread. Outcomes are IabResult objects holding the service's code, or 6 for
 * failures found here.
 */
package jp.co.monobit.payment.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * In-app billing helper over Google Play's billing service (API 3, in-app items). Receipts and
 * their signatures go on to the game unchecked (getResultReceipt, getResultSignature).
 */
public class IabHelper
{
	/**
	 * Google Play billing response codes.
	 */
	public static final int		BILLING_RESPONSE_RESULT_OK				= 0;
	public static final int		BILLING_RESPONSE_RESULT_USER_CANCELED	= 1;
	/**
	 * Also given for failures found here: no result data, no JSON on success, or purchase JSON
	 * that won't parse.
	 */
	public static final int		BILLING_RESPONSE_RESULT_ERROR			= 6;

	private static final int	API_VERSION			= 3;
	private static final String	ITEM_TYPE_INAPP		= "inapp";
	private static final String	RESPONSE_CODE		= "RESPONSE_CODE";

	private final Context				mContext;
	private final InAppBillingService	mService;

	/**
	 * Request code and listener of the purchase flow whose result is awaited.
	 */
	private int								mRequestCode;
	private OnIabPurchaseFinishedListener	mPurchaseListener;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey)
	{
		mContext = ctx.getApplicationContext();
		mService = InAppBillingService.getInstance(mContext);
	}

	public void startSetup(OnIabSetupFinishedListener listener)
	{
		// The listener runs before startSetup returns, with the service's code as the result (0
		// when in-app billing is supported).
		int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
		listener.onIabSetupFinished(new IabResult(response, "Setup response " + response));
	}

	/**
	 * Reads the owned purchases in the background; the listener gets them on the main thread.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
	{
		new AsyncTask<Void, Void, Inventory>()
		{
			// Written in doInBackground and read in onPostExecute; AsyncTask makes the background
			// writes visible on the main thread.
			private IabResult	mResult;

			@Override
			protected Inventory doInBackground(Void... params)
			{
				Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
				int response = owned.getInt(RESPONSE_CODE);
				mResult = new IabResult(response, "Inventory response " + response);
				if (response != BILLING_RESPONSE_RESULT_OK)
				{
					return null;
				}
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				Inventory inv = new Inventory();
				try
				{
					for (int i = 0; i < data.size(); i++)
					{
						// Keyed by SKU, so a later entry for the same SKU replaces an earlier one.
						inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
					}
				}
				catch (JSONException e)
				{
					// One unreadable entry discards the whole inventory: the listener gets 6 and
					// null, not the purchases read so far.
					mResult = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Unreadable purchase data: " + e.getMessage());
					return null;
				}
				return inv;
			}

			@Override
			protected void onPostExecute(Inventory inv)
			{
				listener.onQueryInventoryFinished(mResult, inv);
			}
		}.execute();
	}

	/**
	 * Starts the purchase screen for sku; its result comes back through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
		int response = buyIntentBundle.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK)
		{
			listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
			return;
		}
		// Stored only after a buy intent was obtained; launching again before the result arrives
		// overwrites both.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		act.startActivityForResult(buyIntentBundle.getParcelable("BUY_INTENT"), requestCode);
	}

	/**
	 * @return false when requestCode isn't that of the awaited purchase flow
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (mPurchaseListener == null || requestCode != mRequestCode)
		{
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so one result is delivered once and the listener may
		// start a new flow.
		mPurchaseListener = null;

		// No result Intent counts as error 6, and so does a missing RESPONSE_CODE extra.
		int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
		String json = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		Purchase purchase = null;
		// For example: RESULT_CANCELED gives 1 whatever the extras say; RESULT_OK with 0 and JSON
		// gives a Purchase; 0 without JSON, or 0 with any other result code, becomes 6; a non-zero
		// code such as 7 passes through with a null purchase.
		if (resultCode == Activity.RESULT_CANCELED)
		{
			response = BILLING_RESPONSE_RESULT_USER_CANCELED;
		}
		else if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && json != null)
		{
			try
			{
				purchase = new Purchase(json, data.getStringExtra("INAPP_DATA_SIGNATURE"));
			}
			catch (JSONException e)
			{
				response = BILLING_RESPONSE_RESULT_ERROR;
			}
		}
		else if (response == BILLING_RESPONSE_RESULT_OK)
		{
			response = BILLING_RESPONSE_RESULT_ERROR;
		}
		listener.onIabPurchaseFinished(new IabResult(response, "Purchase response " + response), purchase);
		return true;
	}

	/**
	 * @return true when the service consumed the purchase
	 */
	public boolean consumeSync(Purchase purchase)
	{
		// Any code other than 0 gives false; the code itself is dropped.
		return mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken()) == BILLING_RESPONSE_RESULT_OK;
	}
}
