package com.selvilia.koreanword.util;

/**
 * Result of an in-app billing operation: the response code and a message for the user.
 */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}
	public String getMessage() { return mMessage; }
	/**
	 * Only the OK code counts as success; any other code, including unknown ones, is a failure.
	 */
	public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
}
