// Stand-in for NativeActivity's native glue: onCreate is the plain Activity's.
// Game is the stand-in for the native library PistacheGames; the game's ids and key are not known here.
package com.soldato.stubs;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import com.soldato.pistacheGames1.PistacheGamesActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
	@RealObject
	NativeActivity real;

	@Implementation
	protected void onCreate(Bundle savedInstanceState) {
		// No native library is loaded, unlike Android's NativeActivity, whose onCreate loads and
		// starts the native code.
		Shadow.directlyOn(real, Activity.class, "onCreate", ClassParameter.from(Bundle.class, savedInstanceState));
	}

	@Implements(PistacheGamesActivity.class)
	public static class Game extends ShadowNativeActivity {
		public boolean purchaseFlag;
		public Float price;
		public String currency;

		@Implementation
		public void setPurchaseFlagJNI(boolean purchased) {
			purchaseFlag = purchased;
		}

		@Implementation
		public void setSkuPriceJNI(int freePrice, float premiumPrice, String premiumCurrencyCode) {
			price = premiumPrice;
			currency = premiumCurrencyCode;
		}

		@Implementation
		public boolean getPurchaseFlagJNI() {
			return purchaseFlag;
		}

		@Implementation
		public String getStringFromJNI(int s) {
			return "";
		}
	}
}
