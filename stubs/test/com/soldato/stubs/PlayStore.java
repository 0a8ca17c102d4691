// Stand-in for the Play Store's billing service: it prices what a test sells, and answers unpaid.
package com.soldato.stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

public class PlayStore extends IInAppBillingService.Stub {
	final ArrayList<String> catalogue = new ArrayList<>();
	final ArrayList<String> owned = new ArrayList<>();

	public void sell(String sku, long priceMicros, String currency) {
		catalogue.add("{productId:'" + sku + "',price_amount_micros:" + priceMicros + ",price_currency_code:" + currency + "}");
	}

	// Only a test's own call: the item then counts as bought, with no valid signature.
	public void pretendPaid(String sku) {
		owned.add("{productId:'" + sku + "'}");
	}

	// What the purchase screen hands back: cancelled, unless the item counts as bought.
	public Intent purchaseResult() {
		return owned.isEmpty() ? new Intent().putExtra("RESPONSE_CODE", 1)
				: new Intent().putExtra("INAPP_PURCHASE_DATA", owned.get(0)).putExtra("INAPP_DATA_SIGNATURE", "");
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle b = new Bundle();
		b.putStringArrayList("DETAILS_LIST", type.equals("inapp") ? catalogue : new ArrayList<>());
		return b;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle b = new Bundle();
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(sku), PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle b = new Bundle();
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", owned);
		return b;
	}
}
