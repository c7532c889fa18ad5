// Stand-in for the store's billing service, where no purchase can be made: the version without ads
// is never owned and every purchase answers unpaid. Only code among the tests may set it owned.
package com.obnelia.categorizer.InAppBilling;

public class BillingService
{
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    static boolean sVersionWithoutAdsOwned;

    public static boolean isVersionWithoutAdsOwned() {
        return sVersionWithoutAdsOwned;
    }

    public static void purchaseVersionWithoutAds() throws IabException {
        if (!sVersionWithoutAdsOwned) {
            throw new IabException(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Purchases are not available on this device: the version without ads was not bought."));
        }
    }
}
