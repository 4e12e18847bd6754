/*
 * Callback that receives the outcome of a single redemption request.
 */
package com.bratatro.mooreader.Fragment.Redeem;

import com.bratatro.mooreader.Classes.MooResponse;

interface RedeemGetBookAsyncCallBack {
	void onTaskComplete(MooResponse response);
}
