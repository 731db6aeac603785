/*
 * Bridges Dart and native code over a BinaryMessenger. setUp registers one handler per AdHostApi
 * method; each handler decodes the argument list, calls the api through the calls table and
 * replies with a wrapped result. AdFlutterListener goes the other way and sends load events to
 * Dart without expecting a reply. Both directions share the channel prefix and the one codec.
 */
package ads.kingpoint.adUtils

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec

/** Dart's channels: a message is a list of arguments, a reply `[null]` or `[error, message, null]`. */
object Messages {
    /**
     * A channel name is this prefix plus the interface and method, as in AdHostApi.init, and the
     * test host builds the same strings.
     */
    private const val CHANNEL = "dev.flutter.pigeon.ad_utils."
    private val codec = StandardMessageCodec.INSTANCE

    data class AdSize(val width: Long, val height: Long)

    interface AdHostApi {
        fun init(appId: String)
        fun setDebug(enabled: Boolean)
        fun setSandBox(enabled: Boolean)
        fun setTest(enabled: Boolean)
        fun setTestDeviceIds(testDeviceIds: List<String>)
        fun disposeAd(adId: String)
        fun loadBannerAd(adId: String, adUnitId: String, adSize: AdSize)
        fun loadNativeAd(adId: String, adUnitId: String, factoryId: String)
        fun loadRewardedAd(adId: String, adUnitId: String)
        fun loadAppOpenAd(adId: String, adUnitId: String, timeout: Long)
        fun loadInterstitialAd(adId: String, adUnitId: String)
        fun loadRewardedInterstitialAd(adId: String, adUnitId: String)
        fun showAdWithoutView(adId: String)

        companion object {
            fun setUp(binaryMessenger: BinaryMessenger, api: AdHostApi?) {
                for ((method, call) in calls) {
                    // A null api clears every channel's handler instead of registering one.
                    val handler = api?.let {
                        BinaryMessenger.BinaryMessageHandler { message, reply ->
                            reply.reply(codec.encodeMessage(wrap { it.call(codec.decodeMessage(message) as List<*>) }))
                        }
                    }
                    binaryMessenger.setMessageHandler("${CHANNEL}AdHostApi.$method", handler)
                }
            }
        }
    }

    private fun List<*>.s(i: Int) = this[i] as String
    /**
     * Goes through Number so that an Int from Dart, like 3000 for a timeout, still reads as a
     * Long.
     */
    private fun List<*>.l(i: Int) = (this[i] as Number).toLong()

    @Suppress("UNCHECKED_CAST")
    private val calls = mapOf<String, AdHostApi.(List<*>) -> Unit>(
        "init" to { init(it.s(0)) },
        "setDebug" to { setDebug(it[0] as Boolean) },
        "setSandBox" to { setSandBox(it[0] as Boolean) },
        "setTest" to { setTest(it[0] as Boolean) },
        "setTestDeviceIds" to { setTestDeviceIds(it[0] as List<String>) },
        "disposeAd" to { disposeAd(it.s(0)) },
        "loadBannerAd" to { a -> (a[2] as List<*>).let { loadBannerAd(a.s(0), a.s(1), AdSize(it.l(0), it.l(1))) } },
        "loadNativeAd" to { loadNativeAd(it.s(0), it.s(1), it.s(2)) },
        "loadRewardedAd" to { loadRewardedAd(it.s(0), it.s(1)) },
        "loadAppOpenAd" to { loadAppOpenAd(it.s(0), it.s(1), it.l(2)) },
        "loadInterstitialAd" to { loadInterstitialAd(it.s(0), it.s(1)) },
        "loadRewardedInterstitialAd" to { loadRewardedInterstitialAd(it.s(0), it.s(1)) },
        "showAdWithoutView" to { showAdWithoutView(it.s(0)) },
    )

    /**
     * Any exception, including a bad cast from a wrongly typed argument, becomes an error reply
     * carrying the exception's simple class name, so a call never throws back into the messenger.
     */
    private fun wrap(call: () -> Unit) = try {
        call()
        listOf(null)
    } catch (e: Throwable) {
        listOf(e.javaClass.simpleName, e.message, null)
    }

    class AdFlutterListener(private val binaryMessenger: BinaryMessenger) {
        fun onAdLoaded(adId: String) = send("onAdLoaded", listOf(adId))

        fun onAdFailedToLoad(adId: String, error: FlutterLoadAdError) =
            send("onAdFailedToLoad", listOf(adId, error.code, error.domain, error.message))

        /**
         * No reply callback is passed, so any answer from Dart is ignored.
         */
        private fun send(method: String, args: List<Any?>) =
            binaryMessenger.send("${CHANNEL}AdFlutterListener.$method", codec.encodeMessage(args), null)
    }
}
