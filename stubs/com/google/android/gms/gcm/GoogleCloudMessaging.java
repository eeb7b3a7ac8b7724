package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for Google's push registration service (Google Cloud Messaging), which no registry
 * serves. A registration id is made from the application's package name and the sender ids, so
 * the same inputs always give the same id and another sender another id.
 */
public class GoogleCloudMessaging
{
	private static GoogleCloudMessaging	sInstance;

	private final Context	mContext;

	private GoogleCloudMessaging(Context context)
	{
		mContext = context;
	}

	/**
	 * One instance for each application.
	 */
	public static synchronized GoogleCloudMessaging getInstance(Context context)
	{
		Context app = context.getApplicationContext();
		if (sInstance == null || sInstance.mContext != app)
		{
			sInstance = new GoogleCloudMessaging(app);
		}
		return sInstance;
	}

	/**
	 * The real service answers over the network and throws IOException when it can't be reached.
	 */
	public String register(String... senderIds) throws IOException
	{
		String key = mContext.getPackageName() + ":" + String.join(",", senderIds);
		// Returns at once and never throws here, unlike the real register.
		return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
	}
}
