// Stand-in for the mobile ads SDK, where no ad ever loads.
package com.google.android.gms.ads;

public class AdListener
{
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
