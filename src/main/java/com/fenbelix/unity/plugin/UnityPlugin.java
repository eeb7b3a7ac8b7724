/*
 * Exposes instance methods, called from Unity, that forward billing requests to
 * CustomUnityActivity.myInstance and read back the head of its request queue. getPaymentStatus and
 * the getResult methods describe the head entry, and shift removes it so that the next entry
 * becomes visible. When no activity has been published, each action does nothing and each query
 * returns DEFAULT or an empty string.
 */
package com.fenbelix.unity.plugin;

import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Unity用連携ライブラリ
 */
public class UnityPlugin
{
	public static final int ERROR		= 0;
	public static final int SUCCESS		= 1;

	/**
	 * アクティビティの生成状況を確認
	 *
	 * @return
	 */
	public int initializePayment()
	{
		// Only logs; SUCCESS is returned whether or not the activity exists.
		if(CustomUnityActivity.myInstance == null){
			debuglog("custom unity activity is null");
		}
		else{
			debuglog("custom untiy activity created");
		}

		return SUCCESS;
	}

	/**
	 * 購入開始処理
	 *
	 * @return
	 */
	public int callPayStart(String productId)
	{
		debuglog("call callPayStart");
		// SUCCESS only means the call was forwarded; the purchase outcome arrives later as a queue
		// entry.
		if(CustomUnityActivity.myInstance != null){
			debuglog("call requestBilling");
			CustomUnityActivity.myInstance.requestBilling(productId);
		}
		return SUCCESS;
	}

	/**
	 * 指定された課金IDによって購入リトライ処理
	 *
	 * @return
	 */
	public int retryPayStart(String productId)
	{
		debuglog("call retryPayStart");
		if(CustomUnityActivity.myInstance != null){
			debuglog("call retryRequest");
			CustomUnityActivity.myInstance.retryRequest(productId);
		}
		return SUCCESS;
	}

	/**
	 * 消費処理
	 *
	 * @return
	 */
	public int callPayConsume(String productId)
	{
		debuglog("call callPayStart");
		if(CustomUnityActivity.myInstance != null){
			CustomUnityActivity.myInstance.requestConsume(productId);
		}
		return SUCCESS;
	}

	/**
	 * 処理中の要求INDEXを取得
	 *
	 * @return
	 */
	public int getPaymentStatus()
	{
		// A missing activity reads the same as an empty queue.
		int result = CustomUnityActivity.REQUEST_ID_DEFAULT;
		if(CustomUnityActivity.myInstance != null){
			result = CustomUnityActivity.myInstance.checkRequest();
		}
		return result;
	}

	/**
	 * 処理すべき要求の課金IDを取得
	 *
	 * @return
	 */
	public String getResultProductId()
	{
		String result = "";
		if(CustomUnityActivity.myInstance != null){
			result = CustomUnityActivity.myInstance.getCurrentSku();
		}
		return result;
	}

	/**
	 * 課金情報を取得（購入時のみ)
	 *
	 * @return
	 */
	public String getResultReceipt()
	{
		String result = "";
		if(CustomUnityActivity.myInstance != null){
			result = CustomUnityActivity.myInstance.getCurrentJson();
		}
		return result;
	}

	/**
	 * 署名情報を取得（購入時のみ)
	 *
	 * @return
	 */
	public String getResultSignature()
	{
		String result = "";
		if(CustomUnityActivity.myInstance != null){
			result = CustomUnityActivity.myInstance.getCurrentSignature();
		}
		return result;
	}

	/**
	 * 処理すべき要求を除去.
	 *
	 * @return
	 */
	public int shift()
	{
		if(CustomUnityActivity.myInstance != null){
			CustomUnityActivity.myInstance.shiftRequest();
		}
		return SUCCESS;
	}


	/**
	 * ログ.
	 *
	 * @param
	 */
	public static void debuglog( String str )
	{
		// Every plugin message goes to the debug log under this one tag.
		Log.d("[mb_debug_log]: ", str);
	}

	/**
	 * SDKバージョン取得
	 */
	public int getSDKVersion(){
		// Reports the API level of the running device.
		return Build.VERSION.SDK_INT;
	}


	/**
	 * Unityのゲームオブジェクトにメッセージを送る
	 */
	public void callback(String gameObjectName, String MethodName, String value){
		// Delivers value as a string to the named method on the named Unity GameObject.
		UnityPlayer.UnitySendMessage(gameObjectName, MethodName, value);
	}
}
