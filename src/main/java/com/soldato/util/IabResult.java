/*
 * Pairs a billing response code with a label; only 0 is success, so every other code is a failure.
 */
package com.soldato.util;

public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
