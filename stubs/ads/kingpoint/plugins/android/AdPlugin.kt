// Stand-in for the KPAd ad SDK: it loads nothing from a network.
package ads.kingpoint.plugins.android

import ads.kingpoint.plugins.android.KPAd.LoadAdError
import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup

class BannerSize(val width: Int, val height: Int)

interface AdLoadedListener {
    fun onAdLoaded(ad: KPAd)
    fun onAdFailedToLoad(error: LoadAdError)
}

class KPAd(val view: View) {
    class LoadAdError(val code: Int, val domain: String, val message: String)

    fun show(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(view)

    fun destroy() = (view.parent as? ViewGroup)?.removeView(view)
}

class AdPlugin {
    companion object {
        const val DOMAIN = "ads.kingpoint.plugins.android"
        val given = HashMap<String, Any>()
        var context: Context? = null
        private val nativeAdFactories = HashMap<String, NativeAdFactory>()

        interface InitCallBack { fun onInit() }

        fun interface NativeAdFactory { fun createNativeAd(context: Context): View }

        fun init(appId: String, context: Context, callBack: InitCallBack) {
            given["appId"] = appId
            this.context = context
            callBack.onInit()
        }

        fun setDebug(enabled: Boolean) { given["debug"] = enabled }
        fun setSandBox(enabled: Boolean) { given["sandBox"] = enabled }
        fun setTest(enabled: Boolean) { given["test"] = enabled }
        fun setTestDeviceIds(ids: List<String>) { given["testDeviceIds"] = ids }

        fun registerNativeAdFactory(factoryId: String, factory: NativeAdFactory) {
            nativeAdFactories[factoryId] = factory
        }

        fun unregisterNativeAdFactory(factoryId: String) = nativeAdFactories.remove(factoryId)

        fun loadBannerAd(adUnitId: String, size: BannerSize, listener: AdLoadedListener) = load(adUnitId, listener) {
            View(it).apply { layoutParams = ViewGroup.LayoutParams(size.width, size.height) }
        }

        fun loadNativeAd(adUnitId: String, factoryId: String, listener: AdLoadedListener, activity: Activity?) {
            val factory = nativeAdFactories[factoryId]
                ?: return listener.onAdFailedToLoad(LoadAdError(3, DOMAIN, "No native ad factory $factoryId"))
            load(adUnitId, listener) { factory.createNativeAd(activity ?: it) }
        }

        fun loadRewardedAd(adUnitId: String, listener: AdLoadedListener) = load(adUnitId, listener, ::View)
        fun loadInterstitialAd(adUnitId: String, listener: AdLoadedListener) = load(adUnitId, listener, ::View)
        fun loadRewardedInterstitialAd(adUnitId: String, listener: AdLoadedListener) = load(adUnitId, listener, ::View)
        fun loadAppOpenAd(adUnitId: String, timeout: Long, listener: AdLoadedListener) = load(adUnitId, listener, ::View)

        private fun load(adUnitId: String, listener: AdLoadedListener, makeView: (Context) -> View) {
            val context = context
            when {
                context == null -> listener.onAdFailedToLoad(LoadAdError(1, DOMAIN, "init was not called"))
                adUnitId.isBlank() -> listener.onAdFailedToLoad(LoadAdError(2, DOMAIN, "The ad unit id is blank"))
                else -> listener.onAdLoaded(KPAd(makeView(context)))
            }
        }
    }
}
