/*
 * Runs a scripted session as a test, with AsyncTasks executed inline so that background work
 * finishes as soon as it starts. For each product it starts a purchase, lets the screen named by
 * the buy intent answer and prints the queue head. It then shifts, consumes and retries. Finally
 * it prints the push registration and saved preferences, sends a callback and clears
 * notifications.
 */
package com.fenbelix.unity.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays Unity's part, which no registry serves: starts CustomUnityActivity as Android would,
 * then makes the calls the game's C# makes and prints what each returns. Its name matches no
 * test pattern, so only this runs it:
 * mvn -q test -Dtest=UnityExample -Dproducts=gem_100,gem_500 [-Dlink=game://notice]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample
{
	private static void print(String call, Object value)
	{
		System.out.println("> " + call + " = " + value);
	}

	@Test
	public void run() throws Exception
	{
		// Robolectric's log goes to standard output, so the stub UnityPlayer's messages show
		// between the printed results.
		ShadowLog.stream = System.out;
		// Background work runs at once on the calling thread, but onPostExecute is still posted to
		// the main looper, hence the idle after the activity starts.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Intent launch = new Intent(Intent.ACTION_MAIN);
		if (System.getProperty("link") != null)
		{
			launch.setData(Uri.parse(System.getProperty("link")));
		}
		CustomUnityActivity activity = Robolectric.buildActivity(CustomUnityActivity.class, launch).setup().get();
		ShadowLooper.idleMainLooper();

		UnityPlugin plugin = new UnityPlugin();
		print("initializePayment", plugin.initializePayment());
		print("getSDKVersion", plugin.getSDKVersion());
		// Falls back to gem_100 when -Dproducts is not given.
		for (String product : System.getProperty("products", "gem_100").split(","))
		{
			print("callPayStart " + product, plugin.callPayStart(product));
			IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
			// null when callPayStart opened no screen, as for an SKU already owned.
			if (started != null)
			{
				// Android runs the purchase screen and hands its result back to the activity.
				Class<? extends Activity> screenClass = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
				Activity screen = Robolectric.buildActivity(screenClass, started.intent).setup().get();
				shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
			}
			print("getPaymentStatus", plugin.getPaymentStatus());
			print("getResultProductId", plugin.getResultProductId());
			print("getResultReceipt", plugin.getResultReceipt());
			print("getResultSignature", plugin.getResultSignature());
			print("shift", plugin.shift());
			print("callPayConsume " + product, plugin.callPayConsume(product));
			print("retryPayStart " + product, plugin.retryPayStart(product));
		}
		print("getRegistrationId", activity.getRegistrationId());
		print("SharedPreferences", activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE).getAll());
		plugin.callback("GameManager", "OnRegistrationId", activity.getRegistrationId());
		activity.clearNotification();
		print("clearNotification", "done");
	}
}
