/*
 * Keeps loaded ads by Dart's id along with the current Activity, forwards load results to Dart
 * through AdPlugin's listener, and shows or disposes ads by id.
 */
package ads.kingpoint.adUtils

import ads.kingpoint.plugins.android.KPAd
import android.app.Activity

class FlutterLoadAdError(val code: Int, val domain: String, val message: String)

/** Keeps loaded ads by the id Dart chose, and the Activity they show over. */
class AdInstanceManager {
    var activity: Activity? = null
    private val ads = HashMap<String, KPAd>()

    fun trackAd(ad: KPAd, adId: String) = ads.put(adId, ad)

    /**
     * An unknown or already disposed id throws here, and Messages turns that into an error reply.
     */
    fun adForId(adId: String) = ads[adId] ?: throw IllegalArgumentException("No ad loaded for id $adId")

    fun onAdLoaded(adId: String) = AdPlugin.adFlutterListener.onAdLoaded(adId)

    fun onAdFailedToLoad(adId: String, error: FlutterLoadAdError) =
        AdPlugin.adFlutterListener.onAdFailedToLoad(adId, error)

    fun showAdWithId(adId: String) = adForId(adId).show(activity!!)

    fun disposeAd(adId: String) {
        adForId(adId).destroy()
        ads.remove(adId)
    }
}
