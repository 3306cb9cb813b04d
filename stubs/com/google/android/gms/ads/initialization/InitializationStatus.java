// Stand-in for Google Mobile Ads' initialization.InitializationStatus: the outcome of
// MobileAds.initialize (no ad adapters here).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
