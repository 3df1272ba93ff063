// Stand-in for Google Mobile Ads: a rewarded video that is never loaded, since no ad server stands
// behind it, unless a test delivers one.
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {

    private RewardedVideoAdListener listener;
    private RewardItem reward;

    public void loadAd(String adUnitId, AdRequest adRequest) {
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return reward != null;
    }

    /** Plays the loaded video through to its reward, as a person watching it would. */
    public void show() {
        if (reward == null) {
            return;
        }
        RewardItem watched = reward;
        reward = null;
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoStarted();
        listener.onRewarded(watched);
        listener.onRewardedVideoCompleted();
        listener.onRewardedVideoAdClosed();
    }

    /** Makes a video worth the given coins load, as a served ad would; only tests call it. */
    public void deliverAdForTests(final int amount) {
        reward = new RewardItem() {
            @Override
            public int getAmount() {
                return amount;
            }
        };
        if (listener != null) {
            listener.onRewardedVideoAdLoaded();
        }
    }
}
