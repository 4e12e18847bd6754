/*
 * Callback that receives the raw response text of the redeem book-list request.
 */
package com.bratatro.mooreader.Fragment.Redeem;

interface GetRedeemListAsyncCallBack {
	void onTaskComplete(String result);
}
