/*
 * Runs the game's Unity activity, adding in-app purchases through IabHelper and push registration
 * through GoogleCloudMessaging, and hands purchase outcomes to Unity through a first-in, first-out
 * queue of string maps. onCreate starts billing setup, which on success queries owned purchases
 * into mInventory. It also starts push registration on a background thread, records a deep-link
 * launch in SharedPreferences, and finally publishes the activity in myInstance. The purchase
 * listener, the inventory listener and the re-queue paths append entries of type, sku, json and
 * sig to requestList. Callers read the head entry with checkRequest and the getCurrent getters,
 * then drop it with shiftRequest.
 */
package com.fenbelix.unity.plugin;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.monobit.payment.util.IabHelper;
import jp.co.monobit.payment.util.IabResult;
import jp.co.monobit.payment.util.Inventory;
import jp.co.monobit.payment.util.Purchase;

public class CustomUnityActivity extends UnityPlayerActivity
{
	/**
	 * Codes returned by checkRequest for the head entry; DEFAULT also covers an empty queue.
	 */
	public static final int			REQUEST_ID_BUY		= 0x01;
	public static final int			REQUEST_ID_DEFAULT	= 0x00;
	public static final int			REQUEST_ID_ERROR	= 0x02;
	public static final int			REQUEST_ID_CANCEL	= 0x03;

	/**
	 * Passed to launchPurchaseFlow so that mHelper can recognise the matching result in
	 * onActivityResult.
	 */
	private static final int		RC_REQUEST			= 10000;

	/**
	 * UnityPlugin reaches the activity only through this field, so its calls do nothing until
	 * onCreate assigns it.
	 */
	public static CustomUnityActivity	myInstance;

	private final String LicenseKey = "YOUR_LICENSE_KEY";

	/**
	 * 登録IDをCloudMessaging鯖に問い合わせる際に必要な情報
	 */
	protected static final String	SENDER_ID			= "YOUR_SENDER_ID";

	/**
	 * Created lazily on the background thread in initRegistrationId.
	 */
	public GoogleCloudMessaging	gcm					= null;

	private IabHelper				mHelper				= null;

	/**
	 * Written by the background task; it stays null until register succeeds and stays null if
	 * register throws IOException.
	 */
	public String	regId			= null;

	/**
	 * Set only after a successful inventory query; while it is null, requestBilling always
	 * launches a purchase flow.
	 */
	private Inventory				mInventory			= null;
	/**
	 * Most recent purchase queued as "buy"; requestConsume consumes this purchase.
	 */
	private Purchase				mTransPurchase		= null;
	/**
	 * Sent as the developer payload with every purchase and compared with the payload on the
	 * returned purchase.
	 */
	protected String				mPayload			= "1";

	/**
	 * Index 0 is the entry that the getters currently expose.
	 */
	ArrayList<HashMap<String, String>> requestList = new ArrayList<HashMap<String, String>>();

	public CustomUnityActivity()
	{
		super();
	}

	/**
	 * (非 Javadoc)
	 *
	 * @see com.unity3d.player.UnityPlayerActivity#onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

		UnityPlugin.debuglog("<<<<<<<<<<<<<<<<< onCreate >>>>>>>>>>>>>>>>>>>>>>>>>>>>>");

        mHelper = new IabHelper(this, LicenseKey);
        // Setup finishes asynchronously, and the inventory query starts only after it succeeds; on
        // failure mInventory stays null.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result)
            {
                if (mHelper == null || result.isFailure())
                {
                        return;
                }
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });

        initRegistrationId();

        //通知からのインテントがあれば、ローカルデータにフラグを立てる（通知で立ち上げた情報を保持する）
        Context context = getApplicationContext();
        SharedPreferences preferences= context.getSharedPreferences( context.getPackageName(), MODE_PRIVATE );
        SharedPreferences.Editor editor = preferences.edit();

        if(getIntent().getData() != null){
            String schema = getIntent().getData().getScheme() + "://" + getIntent().getData().getHost();
            UnityPlugin.debuglog("getScheme:" + schema);
            editor.putInt(schema, 1);
            editor.commit();
        }

        // Assigned last, so plugin calls made before onCreate completes see null.
        CustomUnityActivity.myInstance = this;

		UnityPlugin.debuglog("<<<<<<<<<<<<<<<<< onCreate finish >>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
	}

	/**
	 * (非 Javadoc)
	 *
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed()
	{
		// 戻るボタンは無視する
	}

	/**
	 * 処理中の要求INDEXを取得
	 *
	 * @return
	 */
	public int checkRequest()
	{
		int result = REQUEST_ID_DEFAULT;

		if( requestList.size() > 0  ){
			// Types other than these three also yield REQUEST_ID_DEFAULT.
			if(requestList.get(0).get("type") == "buy"){
				result = REQUEST_ID_BUY;
			}
			else if(requestList.get(0).get("type") == "cancel"){
				result = REQUEST_ID_CANCEL;
			}
			else if(requestList.get(0).get("type") == "error"){
				result = REQUEST_ID_ERROR;
			}
		}
		return result;
	}

	public String getCurrentSku()
	{
		String sku = "";
		if( requestList.size() > 0  ){
			// Cancel and error entries were stored with "", so they return "" just like an empty
			// queue.
			sku = requestList.get(0).get("sku");
		}
		return sku;
	}

	public String getCurrentJson()
	{
		String json = "";
		if( requestList.size() > 0  ){
			json = requestList.get(0).get("json");
		}
		return json;
	}

	public String getCurrentSignature()
	{
		String sig = "";
		if( requestList.size() > 0  ){
			sig = requestList.get(0).get("sig");
		}
		return sig;
	}

	/**
	 * Without this call the same head entry stays in front and is reported again on every poll.
	 */
	public void shiftRequest()
	{
		if( requestList.size() > 0  ){
			requestList.remove(0);
		}
	}


	/**
	 * Unlike requestBilling, this never opens a purchase flow; it does nothing if the inventory
	 * isn't loaded or the product isn't owned.
	 */
	public void retryRequest( String productID )
	{
		if (mInventory != null)
		{
			// すでに購入済みがある場合はリクエストレスポンスを返す
			if (mInventory.hasPurchase(productID))
			{
				mTransPurchase = mInventory.getPurchase(productID);
				addRequest( "buy", mTransPurchase.getSku(), mTransPurchase.getOriginalJson(), mTransPurchase.getSignature() );	//stuck委譲
			}
		}
	}

	/*******************************************************************
	 * 課金処理:: ライセンス確認処理 *
	 ******************************************************************/
	public void requestBilling( String productID )
	{
		UnityPlugin.debuglog("requestBilling [" + productID + "]");

		// An owned but unconsumed product is queued again instead of being bought twice; if the
		// inventory isn't loaded, the flow launches unconditionally.
		if (mInventory != null)
		{
			// すでに購入済みがある場合はリクエストレスポンスを返す
			if (mInventory.hasPurchase(productID))
			{
				mTransPurchase = mInventory.getPurchase(productID);
				addRequest( "buy", mTransPurchase.getSku(), mTransPurchase.getOriginalJson(), mTransPurchase.getSignature() );	//stuck委譲
			}
			else
			{
				// 購入処理
				mHelper.launchPurchaseFlow(
						this,
						productID,
		                RC_REQUEST,
		                mPurchaseFinishedListener,
		                mPayload
		                );
			}
		}else{
			// 未初期化：課金スタート処理
			mHelper.launchPurchaseFlow(
					this,
					productID,
	                RC_REQUEST,
	                mPurchaseFinishedListener,
	                mPayload
	                );
		}
		return;
	}

	/**
	* (非 Javadoc)
	*
	* @see com.unity3d.player.UnityPlayerActivity#onActivityResult
	*/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data))
		{
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		}
		else
		{
			// mHelper took the result and reports the outcome through mPurchaseFinishedListener.
			UnityPlugin.debuglog("onActivityResult handled by IABUtil.");
		}
	}


	/**
	 * Every outcome becomes one entry with the same four keys, so the getters never need to check
	 * which kind of entry they are reading.
	 */
	private void addRequest( String type, String sku, String json, String sig )
	{
		HashMap<String, String> request = new HashMap<String, String>();

		request.put("type", type);
		request.put("sku", sku);
		request.put("json", json);
		request.put("sig", sig);

		requestList.add(request);
	}

	/**
	 * 購入完了時のリスナー.
	 */
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			if (mHelper == null)
			{
				return;
			}

			if (result.isFailure())
			{
				// A cancel by the user queues a cancel. Every other failure code, listed or not, queues an
				// error with empty fields.
				switch (result.getResponse())
				{
					case IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED:
					{
						addRequest( "cancel", "", "", "" );
						break;
					}
					case 3:
					{
						addRequest( "error", "", "", "" );
						break;
					}
					case 4:
					{
						addRequest( "error", "", "", "" );
						break;
					}
					case 5:
					{
						addRequest( "error", "", "", "" );
						break;
					}
					case IabHelper.BILLING_RESPONSE_RESULT_ERROR:
					{
						addRequest( "error", "", "", "" );
						break;
					}
					case 7:
					{
						addRequest( "error", "", "", "" );
						break;
					}
					case 8:
					{
						addRequest( "error", "", "", "" );
						break;
					}
					default:
					{
						addRequest( "error", "", "", "" );
					}
				}
				// This return comes after the entry is queued, so a failed purchase never replaces
				// mTransPurchase.
				UnityPlugin.debuglog("[onIabPurchaseFinished][!FAILURE!] " + result.getMessage());
				return;
			}

			// A null or different payload on the purchase queues an error and leaves
			// mTransPurchase unchanged.
			if (!mPayload.equals(purchase.getDeveloperPayload()))
			{
				addRequest( "error", "", "", "" );
				UnityPlugin.debuglog(
						"[onIabPurchaseFinished][!FAILURE!] Not Match payload ["
								+ mPayload + "]:[" + purchase.getDeveloperPayload() + "]");
				return;
			}

			// Kept so that a later requestConsume can consume this purchase.
			mTransPurchase = purchase;
			addRequest( "buy", mTransPurchase.getSku(), mTransPurchase.getOriginalJson(), mTransPurchase.getSignature() );	//stuck委譲
		}
	};

	/**
	 * Listener that's called when we finish querying the items and
	 * subscriptions we own
	 */
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			if (mHelper == null)
			{
				return;
			}

			// Unity sees a failed inventory query as an ordinary error entry.
			if (result.isFailure())
			{
				addRequest( "error", "", "", "" );
				UnityPlugin.debuglog("[onQueryInventoryFinished][!FAILURE!] " + result.getMessage());
			}
			else
			{
				mInventory = inventory;
			}
		}
	};

	/**
	 * Consumes the pending purchase and removes it from the inventory.
	 */
	protected void requestConsume( String productID )
	{
		// Acts only on the recorded purchase; it does nothing when no purchase has been recorded.
		if (mTransPurchase != null)
		{
			String sku = mTransPurchase.getSku();

			boolean isSuccess = mHelper.consumeSync(mTransPurchase);
			// On failure mTransPurchase is kept, so calling this again retries the same purchase.
			if (isSuccess)
			{
				// Removing the sku from the cache makes a later requestBilling for it launch a new
				// purchase instead of re-queuing the consumed one.
				if (mInventory != null && mInventory.hasPurchase(sku))
				{
					mInventory.erasePurchase(sku);
				}
				mTransPurchase = null;
			}
		}
	}

	/**
	 * Listener that's called when we finish consume.
	 */
	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{
			if (mHelper == null)
			{
				return;
			}

			if (result.isFailure())
			{
				UnityPlugin.debuglog("[onConsumeFinished][!FAILURE!] " + result.getMessage());
			}else{
				UnityPlugin.debuglog("onConsumeFinished");
			}
		}
	};

	public void initRegistrationId(){
		UnityPlugin.debuglog("initRegistrationId");

		// register is run on a background thread through AsyncTask rather than on the thread that
		// called this method.
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params){
				if(gcm==null)
				{
					gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
				}
				try
				{
					regId=gcm.register(SENDER_ID);
					UnityPlugin.debuglog("regId is " + regId);

				}
				catch (IOException e)
				{
					UnityPlugin.debuglog("error " + e.getMessage());
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Returns null until registration has finished, and also returns null after a failed
	 * registration.
	 */
	public String getRegistrationId()
	{
		UnityPlugin.debuglog("getRegistrationId return " + regId);
		return regId;
	}

	public void clearNotification()
	{
		NotificationManager notificationManager =
				  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes every notification this app has posted.
		notificationManager.cancelAll();
	}
}
