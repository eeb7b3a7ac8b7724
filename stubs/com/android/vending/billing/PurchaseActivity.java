package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Google Play's purchase screen, opened by InAppBillingService's buy intent. It
 * sells nothing: it answers at once that the user cancelled (RESPONSE_CODE 1).
 */
public class PurchaseActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		finish();
	}
}
