// Stand-in for Google Mobile Ads: the state after initialisation.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
