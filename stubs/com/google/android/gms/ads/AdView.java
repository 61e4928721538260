/*
 * Stand-in for the Google Mobile Ads view (an ad service, not rebuilt here): MainPsc only
 * declares a field of this type, and the ad area idReklamaLayout stays empty.
 */
package com.google.android.gms.ads;

/**
 * An empty class that extends nothing in this stub, unlike the Google Mobile Ads AdView, which is
 * a ViewGroup that loads and shows ads.
 */
public class AdView {
}
