/*
 * Plays the Flutter side in tests. FlutterHost attaches AdPlugin to a fake messenger and view
 * registry, registers a native factory named card, and records every event the plugin sends to
 * Dart. Its call and widget methods act as Dart would. FlutterHostExample runs one full session
 * and prints each call and its reply.
 */
package ads.kingpoint.adUtils

import android.app.Activity
import android.widget.TextView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec.Companion.INSTANCE as codec
import io.flutter.plugin.platform.PlatformViewRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

/** Does Flutter's part: attaches the plugin and talks to it as Dart does. */
@RunWith(RobolectricTestRunner::class)
open class FlutterHost {
    val app = RuntimeEnvironment.getApplication()
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val registry = PlatformViewRegistry()
    val plugin = AdPlugin()
    val events = mutableListOf<List<*>>()
    private val messenger = BinaryMessenger()

    init {
        plugin.onAttachedToEngine(FlutterPluginBinding(app, messenger, registry))
        plugin.onAttachedToActivity(ActivityPluginBinding(activity))
        AdPlugin.registerNativeAdFactory(FlutterEngine(), "card") { TextView(it) }
        for (event in listOf("onAdLoaded", "onAdFailedToLoad")) {
            // Each event is stored as its method followed by its arguments, such as [onAdLoaded,
            // b], which is the shape the tests compare.
            messenger.setMessageHandler("dev.flutter.pigeon.ad_utils.AdFlutterListener.$event") { message, _ ->
                println("event ${(listOf(event) + codec.decodeMessage(message) as List<*>).also { events += it }}")
            }
        }
    }

    fun call(method: String, vararg args: Any?): List<*> {
        var reply: List<*>? = null
        // The stub messenger runs the reply before send returns, so reply is already set when the
        // next line reads it.
        messenger.send("dev.flutter.pigeon.ad_utils.AdHostApi.$method", codec.encodeMessage(args.toList())) {
            reply = codec.decodeMessage(it) as List<*>
        }
        println("$method${args.toList()} -> $reply")
        return reply!!
    }

    // Looks up the factory under the ad widget's view type and creates its view with the ad id as
    // args, as Flutter does for a Dart widget.
    fun widget(adId: String) = registry.factories["ads.kingpoint.plugins/plugins/ad_widget"]!!.create(activity, 0, adId).getView()
}

class FlutterHostExample : FlutterHost() {
    @Test
    fun run() {
        call("init", "demo-app")
        for (setting in listOf("setDebug", "setSandBox", "setTest")) call(setting, true)
        call("setTestDeviceIds", listOf("device-1"))
        // These are Ints rather than Longs; Messages reads them through Number.
        call("loadBannerAd", "Banner", "unit", listOf(320, 50))
        call("loadNativeAd", "Native", "unit", "card")
        for (kind in listOf("Rewarded", "Interstitial", "RewardedInterstitial")) call("load${kind}Ad", kind, "unit")
        call("loadAppOpenAd", "AppOpen", "unit", 3000)
        // The ad unit id is blank, so this load ends in an onAdFailedToLoad event instead of
        // onAdLoaded.
        call("loadBannerAd", "Empty", "", listOf(320, 50))
        println("ad widget for Banner: ${widget("Banner")}")
        call("showAdWithoutView", "Rewarded")
        call("disposeAd", "Banner")
    }
}
