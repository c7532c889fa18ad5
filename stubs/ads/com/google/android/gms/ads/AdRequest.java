// Stand-in for the mobile ads SDK, where no ad ever loads.
package com.google.android.gms.ads;

public class AdRequest
{
    private AdRequest() {
    }

    public static class Builder
    {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
