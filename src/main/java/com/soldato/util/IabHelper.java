/*
 * Binds to the Play Store's billing service, checks in-app billing support, launches purchases and
 * lists owned items with their prices, and checks each signed purchase against an RSA public key.
 * startSetup must connect first, because every later call goes through the mService it stores.
 * mAsyncInProgress lets only one purchase or inventory query run at a time. launchPurchaseFlow
 * stores the request code and listener, and the Activity must hand its results to
 * handleActivityResult to finish the purchase. disposeWhenFinished unbinds the service.
 */
package com.soldato.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.*;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

public class IabHelper {
	/**
	 * The helper's own codes are negative, so they cannot clash with the service's non-negative
	 * response codes; IabResult treats them as failures.
	 */
	static final int IABHELPER_ERROR = -1001;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;

	Context mContext;
	String mSignatureBase64;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	boolean mDebugLog, mAsyncInProgress;
	String mDebugTag;
	/**
	 * This is the request code of the last purchase launch; handleActivityResult ignores results
	 * that carry any other code.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public static class IabAsyncInProgressException extends Exception {
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		// The helper keeps the application context, so the bind in startSetup and the unbind in
		// disposeWhenFinished use one context that outlives any Activity.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		mDebugLog = enable;
		mDebugTag = tag;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		ServiceConnection conn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// The API version 3 "inapp" support code becomes the setup result, so 0 means
				// billing is usable.
				listener.onIabSetupFinished(new IabResult(mService.isBillingSupported(3, mContext.getPackageName(), "inapp"), "Set-up"));
			}

			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect, later purchase or query calls hit a null service, and their
				// catch blocks turn that into IABHELPER_ERROR.
				mService = null;
			}
		};
		// The connection is stored only if the bind succeeds, so dispose unbinds only what was
		// bound; a failed bind reports code 3 at once.
		if (mContext.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND")
				.setPackage("com.android.vending"), conn, Context.BIND_AUTO_CREATE))
			mServiceConn = conn;
		else
			listener.onIabSetupFinished(new IabResult(3, "No billing service"));
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
		// This throws IabAsyncInProgressException before any service call if another operation
		// still holds the flag.
		flagStartAsync();
		int response;
		try {
			Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", extraData);
			response = buy.getInt("RESPONSE_CODE");
			// On success the flag stays set and the listener is kept; handleActivityResult clears
			// the flag and calls the listener.
			if (response == 0) {
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				PendingIntent intent = buy.getParcelable("BUY_INTENT");
				act.startIntentSenderForResult(intent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (Exception e) {
			response = IABHELPER_ERROR;
		}
		// On a non-zero code or an exception, the flag is cleared and the listener gets a null
		// purchase right away.
		flagEndAsync();
		listener.onIabPurchaseFinished(new IabResult(response, "Purchase"), null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode)
			return false;
		flagEndAsync();
		Purchase purchase = null;
		// With no data the code is -1001; otherwise it is the RESPONSE_CODE extra, and without
		// that extra RESULT_OK gives 0 and any other result gives 1.
		int response = data == null ? IABHELPER_ERROR : data.getIntExtra("RESPONSE_CODE", resultCode == Activity.RESULT_OK ? 0 : 1);
		try {
			// A purchase is built only when the code is 0 and the signature verifies; a bad
			// signature gives -1003, and bad JSON gives -1001 through the catch.
			if (response == 0 && verifyPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE")))
				purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
			else if (response == 0)
				response = IABHELPER_VERIFICATION_FAILED;
		} catch (Exception e) {
			response = IABHELPER_ERROR;
		}
		if (mPurchaseListener != null)
			mPurchaseListener.onIabPurchaseFinished(new IabResult(response, "Purchase"), purchase);
		return true;
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
			QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		// The Handler is created on the calling thread before the flag is set, so the listener
		// runs back on that thread, and a thread without a Looper throws without leaving the flag
		// stuck.
		Handler handler = new Handler();
		flagStartAsync();
		new Thread(() -> {
			Inventory inv = new Inventory();
			int response;
			try {
				logDebug("Querying owned items");
				Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
				List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The data and signature lists are paired by index; any item that fails
				// verification is left out of the inventory without an error.
				for (int i = 0; i < data.size(); i++)
					if (verifyPurchase(data.get(i), signatures.get(i)))
						inv.mOwnedSkus.add(new Purchase(data.get(i)).getSku());
				response = owned.getInt("RESPONSE_CODE");
				if (querySkuDetails && response == 0) {
					Bundle query = new Bundle();
					query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(moreItemSkus));
					Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), "inapp", query);
					for (String json : details.getStringArrayList("DETAILS_LIST"))
						inv.addSkuDetails(json);
					response = details.getInt("RESPONSE_CODE");
				}
			} catch (Exception e) {
				response = IABHELPER_ERROR;
			}
			IabResult result = new IabResult(response, "Inventory");
			// The flag is cleared on the handler's thread, and the inventory is passed only on
			// success, otherwise null.
			handler.post(() -> {
				flagEndAsync();
				listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
			});
		}).start();
	}

	/**
	 * The SHA1withRSA signature covers signedData's default-charset bytes, and the key is decoded
	 * again on each call; any exception, including null input or bad Base64, gives false.
	 */
	boolean verifyPurchase(String signedData, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}

	void flagStartAsync() throws IabAsyncInProgressException {
		if (mAsyncInProgress)
			throw new IabAsyncInProgressException();
		mAsyncInProgress = true;
	}

	public void flagEndAsync() {
		mAsyncInProgress = false;
	}

	public void disposeWhenFinished() {
		// Clearing mService makes later calls fail into their error paths instead of using an
		// unbound service.
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
	}

	void logDebug(String msg) {
		if (mDebugLog)
			Log.d(mDebugTag, msg);
	}
}
