/*
 * Reads the productId from a purchase's JSON; malformed JSON or a missing productId throws
 * JSONException.
 */
package com.soldato.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	String mSku;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		mSku = new JSONObject(jsonPurchaseInfo).getString("productId");
	}

	public String getSku() {
		return mSku;
	}
}
