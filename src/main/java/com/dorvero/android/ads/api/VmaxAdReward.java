/*
 * Callback for a rewarded ad's reward amount.
 */
package com.dorvero.android.ads.api;

public interface VmaxAdReward {

	void onAdReward(long amount);
}
