/*
 * Holds what an inventory query found: SKU details keyed by each JSON's productId, and the SKUs of
 * owned purchases. IabHelper fills both fields from its query thread. A duplicate productId
 * replaces the earlier details, and JSON without a productId throws JSONException.
 */
package com.soldato.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	Map<String, SkuDetails> mSkuMap = new HashMap<>();
	List<String> mOwnedSkus = new ArrayList<>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return mOwnedSkus.contains(sku);
	}

	void addSkuDetails(String json) throws JSONException {
		SkuDetails details = new SkuDetails(new JSONObject(json));
		mSkuMap.put(details.mJson.getString("productId"), details);
	}

	public static class SkuDetails {
		final JSONObject mJson;

		SkuDetails(JSONObject json) {
			mJson = json;
		}

		/**
		 * The price is in millionths of the currency unit, so 1990000 is 1.99; a missing field
		 * gives 0.
		 */
		public long getPriceAmountMicros() {
			return mJson.optLong("price_amount_micros");
		}

		public String getPriceCurrencyCode() {
			return mJson.optString("price_currency_code");
		}
	}
}
