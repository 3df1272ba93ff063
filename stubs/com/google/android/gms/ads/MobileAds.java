// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): no ad server stands behind it,
// so no ad loads unless a test delivers one.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {

    private static RewardedVideoAd rewardedVideoAd;

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
    }

    public static void initialize(Context context, String applicationId) {
    }

    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (rewardedVideoAd == null) {
            rewardedVideoAd = new RewardedVideoAd();
        }
        return rewardedVideoAd;
    }

    /** Forgets the rewarded video and whether one was loaded; for tests. */
    public static synchronized void resetForTests() {
        rewardedVideoAd = null;
    }
}
