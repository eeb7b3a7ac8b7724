/*
 * Robolectric tests of CustomUnityActivity and UnityPlugin, run against the billing and push
 * stubs. setUp makes AsyncTasks queue in the background list, so each test chooses when background
 * work runs. finishBackground decides when its results reach the main thread. Purchases are
 * answered by hand with receiveResult. Outcomes are read from the head of the plugin's result
 * queue with assertHead and shift.
 */
package com.fenbelix.unity.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PurchaseActivity;
import com.fenbelix.unity.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CustomUnityActivityTest
{
	private final ArrayList<Runnable>	background	= new ArrayList<Runnable>();
	private final UnityPlugin			plugin		= new UnityPlugin();
	private final Context				app			= RuntimeEnvironment.getApplication();
	private final InAppBillingService	billing		= InAppBillingService.getInstance(app);

	@Before
	public void setUp()
	{
		// myInstance is static and outlives a test, so the last test's activity would still be
		// published when the next one begins.
		CustomUnityActivity.myInstance = null;
		ShadowPausedAsyncTask.overrideExecutor(background::add);
	}

	private CustomUnityActivity start(Intent intent)
	{
		return Robolectric.buildActivity(CustomUnityActivity.class, intent).setup().get();
	}

	/**
	 * Runs the AsyncTasks started so far and hands their results to the main thread.
	 */
	private void finishBackground()
	{
		while (!background.isEmpty())
		{
			// Removed before it runs, so a task that starts another AsyncTask has that one run in
			// the same loop.
			background.remove(0).run();
		}
		// onPostExecute is posted to the main looper, so results arrive only when it is idled.
		ShadowLooper.idleMainLooper();
	}

	private CustomUnityActivity started()
	{
		CustomUnityActivity activity = start(new Intent(Intent.ACTION_MAIN));
		finishBackground();
		return activity;
	}

	private static String purchaseJson(String sku, String payload)
	{
		// The purchase token is token- plus the SKU, such as token-gem_500, which the billing stub
		// matches on consume.
		return "{\"productId\":\"" + sku + "\",\"developerPayload\":\"" + payload + "\",\"purchaseToken\":\"token-" + sku + "\"}";
	}

	/**
	 * Buys sku through UnityPlugin and answers the purchase screen with resultCode and data.
	 */
	private void buy(CustomUnityActivity activity, String sku, int resultCode, Intent data)
	{
		plugin.callPayStart(sku);
		// receiveResult delivers to onActivityResult with the request code the plugin used for
		// this screen.
		IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(screen.intent, resultCode, data);
	}

	private static Intent paid(int response, String json)
	{
		return new Intent().putExtra("RESPONSE_CODE", response).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "sig");
	}

	private void assertHead(int status, String sku, String json, String signature)
	{
		assertEquals(status, plugin.getPaymentStatus());
		assertEquals(sku, plugin.getResultProductId());
		assertEquals(json, plugin.getResultReceipt());
		assertEquals(signature, plugin.getResultSignature());
	}

	@Test
	public void startUpPublishesInstanceAndSavesNotificationLink()
	{
		CustomUnityActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("game://notice/42")));

		assertSame(activity, CustomUnityActivity.myInstance);
		assertEquals(1, app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getInt("game://notice", 0));
	}

	@Test
	public void registrationIdArrivesFromBackground() throws Exception
	{
		CustomUnityActivity activity = start(new Intent(Intent.ACTION_MAIN));
		assertNull(activity.getRegistrationId());

		finishBackground();
		// The stub's register is deterministic, so asking again gives the id the activity got.
		assertEquals(GoogleCloudMessaging.getInstance(app).register(CustomUnityActivity.SENDER_ID), activity.getRegistrationId());
	}

	@Test
	public void clearNotificationCancelsAll()
	{
		CustomUnityActivity activity = started();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(1, new Notification.Builder(app, "news").setSmallIcon(R.drawable.ic_launcher).build());
		manager.notify(2, new Notification.Builder(app, "news").setSmallIcon(R.drawable.ic_launcher).build());

		activity.clearNotification();
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void backIsIgnored()
	{
		CustomUnityActivity activity = started();
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
	}

	@Test
	public void pluginCallsWithAndWithoutActivity()
	{
		// Before any activity starts, initializePayment still succeeds and the queue head reads as
		// the default status.
		assertEquals(UnityPlugin.SUCCESS, plugin.initializePayment());
		assertHead(CustomUnityActivity.REQUEST_ID_DEFAULT, "", "", "");
		started();
		assertEquals(UnityPlugin.SUCCESS, plugin.initializePayment());
		assertEquals(Build.VERSION.SDK_INT, plugin.getSDKVersion());

		plugin.callback("Main", "OnRegistered", "id-1");
		// The stub UnityPlayer logs under the tag Unity, so the first such line shows the message
		// sent to the game.
		assertTrue(ShadowLog.getLogsForTag("Unity").get(0).msg.contains("Main.OnRegistered(id-1)"));
	}

	@Test
	public void unpaidScreenQueuesCancel()
	{
		CustomUnityActivity activity = started();
		plugin.callPayStart("gem_100");
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertNotNull(started);

		// Android's part, done by hand: the stub screen finishes with a cancel in onCreate, and
		// its result is handed back to the activity.
		Activity screen = Robolectric.buildActivity(PurchaseActivity.class, started.intent).setup().get();
		shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertHead(CustomUnityActivity.REQUEST_ID_CANCEL, "", "", "");
	}

	@Test
	public void paidResultQueuesBuyAndBadResultsQueueErrors()
	{
		CustomUnityActivity activity = started();
		String json = purchaseJson("gem_100", "1");
		// Payload 1 is accepted; the same purchase with payload 2 below counts as an error.
		buy(activity, "gem_100", Activity.RESULT_OK, paid(0, json));
		assertHead(CustomUnityActivity.REQUEST_ID_BUY, "gem_100", json, "sig");

		// Wrong payload, a failure code, unreadable data and no data at all.
		buy(activity, "gem_100", Activity.RESULT_OK, paid(0, purchaseJson("gem_100", "2")));
		buy(activity, "gem_100", Activity.RESULT_OK, paid(7, null));
		buy(activity, "gem_100", Activity.RESULT_OK, paid(0, "{"));
		buy(activity, "gem_100", Activity.RESULT_OK, null);
		// The first shift drops the buy, and each later one reveals the next of the four queued
		// errors. A fifth shift shows the empty queue's default status.
		for (int i = 0; i < 4; i++)
		{
			plugin.shift();
			assertHead(CustomUnityActivity.REQUEST_ID_ERROR, "", "", "");
		}
		plugin.shift();
		assertHead(CustomUnityActivity.REQUEST_ID_DEFAULT, "", "", "");
	}

	@Test
	public void resultOfAnotherRequestIsNotBilling()
	{
		CustomUnityActivity activity = started();
		plugin.callPayStart("gem_100");
		// Request code 1 is not the billing flow's, so the result is not taken as a purchase and
		// nothing is queued.
		activity.onActivityResult(1, Activity.RESULT_OK, paid(0, purchaseJson("gem_100", "1")));
		assertEquals(CustomUnityActivity.REQUEST_ID_DEFAULT, plugin.getPaymentStatus());
	}

	@Test
	public void ownedPurchaseIsQueuedThenConsumed()
	{
		String json = purchaseJson("gem_500", "1");
		// Owned before start, so the startup inventory query finds it.
		billing.owned.put("gem_500", new String[] { json, "sig" });
		CustomUnityActivity activity = started();

		plugin.callPayStart("gem_500");
		// The stub answers 7 for an owned SKU, so no purchase screen starts.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// After one shift the head is still a buy for gem_500, so two such entries are queued by
		// then.
		plugin.retryPayStart("gem_500");
		assertHead(CustomUnityActivity.REQUEST_ID_BUY, "gem_500", json, "sig");
		plugin.shift();
		assertHead(CustomUnityActivity.REQUEST_ID_BUY, "gem_500", json, "sig");
		plugin.shift();

		plugin.callPayConsume("gem_500");
		// Consuming removes it from the stub, so the later retryPayStart queues nothing.
		assertFalse(billing.owned.containsKey("gem_500"));
		plugin.retryPayStart("gem_500");
		assertEquals(CustomUnityActivity.REQUEST_ID_DEFAULT, plugin.getPaymentStatus());
	}

	@Test
	public void unreadableInventoryQueuesError()
	{
		// Purchase data that won't parse fails the startup inventory query, which queues an error.
		billing.owned.put("gem_500", new String[] { "{", "sig" });
		started();
		assertEquals(CustomUnityActivity.REQUEST_ID_ERROR, plugin.getPaymentStatus());
	}

	@Test
	public void queueIsFirstInFirstOut()
	{
		CustomUnityActivity activity = started();
		// Results queue in arrival order: the cancel heads the queue until shifted, then the buy
		// follows.
		buy(activity, "gem_100", Activity.RESULT_CANCELED, null);
		buy(activity, "gem_500", Activity.RESULT_OK, paid(0, purchaseJson("gem_500", "1")));

		assertEquals(CustomUnityActivity.REQUEST_ID_CANCEL, plugin.getPaymentStatus());
		plugin.shift();
		assertEquals("gem_500", plugin.getResultProductId());
		plugin.shift();
		plugin.shift();
		assertEquals(CustomUnityActivity.REQUEST_ID_DEFAULT, plugin.getPaymentStatus());
	}
}
