/*
 * Connects a Flutter app to a native ad SDK on Android. When the engine attaches, the plugin
 * stores the application context and a private SharedPreferences in companion fields. It then
 * registers AdHostApiImpl to handle host calls from Dart and registers a platform view factory for
 * ad widgets. Each load call goes to the SDK with a listener that, on success, records the ad
 * under its Flutter-side id in the shared AdInstanceManager and reports it loaded, and on failure
 * passes a FlutterLoadAdError to the same manager. The activity callbacks keep the manager's
 * activity current, and the native ad load reads that activity.
 */
package ads.kingpoint.adUtils

import ads.kingpoint.adUtils.Messages.AdFlutterListener
import ads.kingpoint.adUtils.Messages.AdHostApi
import ads.kingpoint.adUtils.Messages.AdSize
import ads.kingpoint.plugins.android.AdLoadedListener
import ads.kingpoint.plugins.android.BannerSize
import ads.kingpoint.plugins.android.KPAd
import ads.kingpoint.plugins.android.KPAd.LoadAdError
import ads.kingpoint.plugins.android.AdPlugin as KPAdPluginInstance
import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.NonNull
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Plugin entry point whose state lives mostly in the companion object, so every plugin instance in
 * the process shares one AdInstanceManager, context and listener.
 */
class AdPlugin : FlutterPlugin, ActivityAware {
    /**
     * Assigned in onAttachedToEngine, so it is only usable after the engine has attached.
     */
    private lateinit var hostApi: AdHostApiImpl
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Safe call: if instanceManager is null, the activity is not recorded and nothing fails
        // here.
        instanceManager?.activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        instanceManager?.activity = null
    }

    /**
     * The activity is cleared during a configuration change and set again in
     * onReattachedToActivityForConfigChanges, so a native load in that gap receives a null
     * activity.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        instanceManager?.activity = null
    }

    override fun onReattachedToActivityForConfigChanges(
        binding: ActivityPluginBinding
    ) {
        instanceManager?.activity = binding.activity
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        // Passing null as the handler unregisters the host API, so later calls from Dart no longer
        // reach hostApi.
        AdHostApi.setUp(binding.binaryMessenger, null)
    }

    override fun onAttachedToEngine(
        @NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding
    ) {
        // appContext is set before hostApi exists because init and the view factory setup depend
        // on companion state being ready.
        appContext = flutterPluginBinding.applicationContext
        sp = appContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
        hostApi = AdHostApiImpl(this, flutterPluginBinding.binaryMessenger)
        AdHostApi.setUp(flutterPluginBinding.binaryMessenger, hostApi)
        // The non-null assertion throws if instanceManager is null at attach time, so the manager
        // must exist before the engine attaches.
        flutterPluginBinding.platformViewRegistry
            .registerViewFactory(
                "ads.kingpoint.plugins/plugins/ad_widget",
                AdsViewFactory(instanceManager!!)
            )
    }

    /**
     * Receives calls from Dart through the AdHostApi channel and turns each one into an SDK call
     * plus a listener keyed by the Dart-side adId.
     */
    internal class AdHostApiImpl(
        private val plugin: AdPlugin,
        private val binaryMessenger: BinaryMessenger,
    ) : AdHostApi {

        /**
         * Each call to init replaces the companion listener with one bound to this messenger, so
         * the most recent init decides where callbacks to Flutter go.
         */
        override fun init(appId: String) {
            adFlutterListener = AdFlutterListener(binaryMessenger)
            KPAdPluginInstance.init(
                appId,
                appContext,
                object : KPAdPluginInstance.Companion.InitCallBack {
                    override fun onInit() {
                    }

                }
            )

        }

        override fun setDebug(enabled: Boolean) {
            KPAdPluginInstance.setDebug(enabled)
        }

        override fun setSandBox(enabled: Boolean) {
            KPAdPluginInstance.setSandBox(enabled)
        }

        override fun setTest(enabled: Boolean) {
            KPAdPluginInstance.setTest(enabled)
        }

        override fun disposeAd(@NonNull adId: String) {
            instanceManager?.disposeAd(adId)
        }

        override fun setTestDeviceIds(testDeviceIds: List<String>) {
            KPAdPluginInstance.setTestDeviceIds(testDeviceIds)
        }

        override fun loadInterstitialAd(
            adId: String,
            @NonNull adUnitId: String
        ) {
            // Interstitial and rewarded interstitial loads share trackingListener instead of an
            // inline listener.
            KPAdPluginInstance.loadInterstitialAd(adUnitId, trackingListener(adId))
        }

        override fun loadBannerAd(
            adId: String,
            @NonNull adUnitId: String,
            adSize: AdSize,
        ) {
            // The Dart size fields are converted with toInt for BannerSize, so a width of 320 and
            // height of 50 become BannerSize(320, 50).
            KPAdPluginInstance.loadBannerAd(
                adUnitId,
                BannerSize(adSize.width.toInt(), adSize.height.toInt()),
                object : AdLoadedListener {
                    override fun onAdFailedToLoad(@NonNull error: LoadAdError) {
                        // The SDK error's code, domain and message are copied into a
                        // FlutterLoadAdError, so Dart receives the same three fields.
                        instanceManager?.onAdFailedToLoad(
                            adId,
                            FlutterLoadAdError(
                                error.code,
                                error.domain,
                                error.message
                            )
                        )
                    }

                    override fun onAdLoaded(@NonNull ad: KPAd) {
                        // trackAd runs before onAdLoaded so the ad can already be found by adId
                        // when the loaded event is reported.
                        instanceManager?.trackAd(ad, adId)
                        instanceManager?.onAdLoaded(adId)
                    }
                }, )
        }

        override fun loadNativeAd(
            adId: String,
            @NonNull adUnitId: String,
            @NonNull factoryId: String
        ) {
            // factoryId selects a factory registered through registerNativeAdFactory, and the
            // manager's current activity, possibly null, is passed last.
            KPAdPluginInstance.loadNativeAd(
                adUnitId,
                factoryId,
                object : AdLoadedListener {
                    override fun onAdFailedToLoad(@NonNull error: LoadAdError) {
                        instanceManager?.onAdFailedToLoad(
                            adId,
                            FlutterLoadAdError(
                                error.code,
                                error.domain,
                                error.message
                            )
                        )
                    }

                    override fun onAdLoaded(@NonNull ad: KPAd) {
                        instanceManager?.trackAd(ad, adId)
                        instanceManager?.onAdLoaded(adId)
                    }
                }, instanceManager?.activity)
        }

        override fun loadRewardedAd(
            adId: String,
            @NonNull adUnitId: String
        ) {
            KPAdPluginInstance.loadRewardedAd(
                adUnitId,

                object : AdLoadedListener {
                    override fun onAdFailedToLoad(@NonNull error: LoadAdError) {
                        instanceManager?.onAdFailedToLoad(
                            adId,
                            FlutterLoadAdError(
                                error.code,
                                error.domain,
                                error.message
                            )
                        )
                    }

                    override fun onAdLoaded(@NonNull ad: KPAd) {
                        instanceManager?.trackAd(ad, adId)
                        instanceManager?.onAdLoaded(adId)
                    }
                })
        }

        override fun loadRewardedInterstitialAd(
            adId: String,
            @NonNull adUnitId: String
        ) {
            KPAdPluginInstance.loadRewardedInterstitialAd(adUnitId, trackingListener(adId))
        }

        /**
         * Builds a listener that behaves the same as the inline ones: it tracks and reports a
         * loaded ad, or forwards the converted error, under the given adId.
         */
        private fun trackingListener(adId: String) = object : AdLoadedListener {
            override fun onAdFailedToLoad(@NonNull error: LoadAdError) {
                instanceManager?.onAdFailedToLoad(adId, FlutterLoadAdError(error.code, error.domain, error.message))
            }

            override fun onAdLoaded(@NonNull ad: KPAd) {
                instanceManager?.trackAd(ad, adId)
                instanceManager?.onAdLoaded(adId)
            }
        }

        override fun showAdWithoutView(@NonNull adId: String) {
            // The non-null assertion makes this throw if instanceManager is null, whereas the load
            // callbacks skip silently in that case.
            instanceManager!!.showAdWithId(adId)
        }

        override fun loadAppOpenAd(
            adId: String,
            @NonNull adUnitId: String,
            timeout: Long,
        ) {
            // The timeout goes to the SDK unchanged, and this code applies no unit conversion.
            KPAdPluginInstance.loadAppOpenAd(
                adUnitId,
                timeout,
                object : AdLoadedListener {
                    override fun onAdFailedToLoad(@NonNull error: LoadAdError) {
                        instanceManager?.onAdFailedToLoad(
                            adId,
                            FlutterLoadAdError(
                                error.code,
                                error.domain,
                                error.message
                            )
                        )
                    }

                    override fun onAdLoaded(@NonNull ad: KPAd) {
                        instanceManager?.trackAd(ad, adId)
                        instanceManager?.onAdLoaded(adId)
                    }
                })
        }
    }

    companion object {
        /**
         * Registers the factory with the SDK under factoryId, which a later loadNativeAd call
         * names to pick it.
         */
        fun registerNativeAdFactory(
            flutterEngine: FlutterEngine,
            factoryId: String,
            nativeAdFactory: KPAdPluginInstance.Companion.NativeAdFactory
        ) {
            KPAdPluginInstance.registerNativeAdFactory(factoryId, nativeAdFactory)

        }

        /**
         * Removes the factory registered under factoryId from the SDK.
         */
        fun unregisterNativeAdFactory(
            flutterEngine: FlutterEngine,
            factoryId: String
        ) {
            KPAdPluginInstance.unregisterNativeAdFactory(factoryId)
        }

        /**
         * Name of the preferences file that onAttachedToEngine opens in MODE_PRIVATE.
         */
        const val SHARED_PREFERENCES_NAME = "ad_utils_share_preferences_key"
        const val AD_SOURCES_KEY = "ad_utils_ad_sources"
        const val DEVICE_ID_KEY = "ad_utils_device_id"
        /**
         * Reading this before init has run throws UninitializedPropertyAccessException, because it
         * is lateinit.
         */
        lateinit var adFlutterListener: AdFlutterListener
        var isTest = false
        var isSandBox = false
        lateinit var sp: SharedPreferences
        lateinit var appContext: Context
        var appId = ""
        /**
         * One client is shared process-wide, with a two-second connect timeout and the builder's
         * defaults for everything else.
         */
        val okHttpClient: OkHttpClient =
            OkHttpClient.Builder().connectTimeout(2, TimeUnit.SECONDS)
                .build()
        var adSourceRetryCount = 0
        /**
         * Created when the companion is first loaded and holds the current activity, which is why
         * the static field leak warning is suppressed.
         */
        @SuppressLint("StaticFieldLeak")
        internal var instanceManager: AdInstanceManager? = AdInstanceManager()
    }

}
