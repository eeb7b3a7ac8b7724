/*
 * Maps each SKU to its owned purchase. IabHelper fills it through the package-private addPurchase;
 * from outside the package it can only be read or have entries erased.
 */
package jp.co.monobit.payment.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the user owns, by SKU.
 */
public class Inventory
{
	private final Map<String, Purchase>	mPurchaseMap	= new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku)
	{
		return mPurchaseMap.containsKey(sku);
	}

	public Purchase getPurchase(String sku)
	{
		return mPurchaseMap.get(sku);
	}

	public void erasePurchase(String sku)
	{
		mPurchaseMap.remove(sku);
	}

	void addPurchase(Purchase purchase)
	{
		mPurchaseMap.put(purchase.getSku(), purchase);
	}
}
