/*
 * Checks AdPlugin through FlutterHost: each test starts with init already sent, drives the plugin
 * over its channels as Dart would, then inspects the manager, the values the stub SDK recorded and
 * the events sent to Dart.
 */
package ads.kingpoint.adUtils

import ads.kingpoint.plugins.android.AdPlugin as KPAdPluginInstance
import android.view.View
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import org.junit.Assert.*
import org.junit.Test

class AdPluginTest : FlutterHost() {
    /**
     * The superclass init runs first, so the plugin is already attached when this is read.
     */
    private val manager = AdPlugin.instanceManager!!

    init {
        call("init", "app-7")
    }

    @Test
    fun attach() {
        assertSame(app.getSharedPreferences(AdPlugin.SHARED_PREFERENCES_NAME, 0), AdPlugin.sp)
        assertSame(activity, manager.activity)
        plugin.onDetachedFromActivityForConfigChanges()
        assertNull(manager.activity)
        plugin.onReattachedToActivityForConfigChanges(ActivityPluginBinding(activity))
        assertSame(activity, manager.activity)
        plugin.onDetachedFromActivity()
        assertNull(manager.activity)
    }

    @Test
    fun initAndSettings() {
        for (setting in listOf("setDebug", "setSandBox", "setTest")) call(setting, true)
        call("setTestDeviceIds", listOf("d"))
        // The stub SDK keeps each setting under its own key, so this shows that every call arrived
        // with its value.
        val given = mapOf("appId" to "app-7", "debug" to true, "sandBox" to true, "test" to true, "testDeviceIds" to listOf("d"))
        assertEquals(given, KPAdPluginInstance.given)
        assertSame(app, KPAdPluginInstance.context)
    }

    @Test
    fun loadsReachDartTheWidgetAndTheActivity() {
        call("loadBannerAd", "b", "u", listOf(300L, 250L))
        call("loadNativeAd", "n", "u", "card")
        call("loadRewardedAd", "r", "u")
        call("loadAppOpenAd", "o", "u", 5000L)
        call("loadInterstitialAd", "i", "u")
        call("loadRewardedInterstitialAd", "ri", "u")
        val ids = listOf("b", "n", "r", "o", "i", "ri")
        assertEquals(ids.map { listOf("onAdLoaded", it) }, events)
        // Only banner and native ads get a widget; the other four are shown without a view below.
        for (id in ids.take(2)) assertSame(manager.adForId(id).view, widget(id))
        // The 250 sent as the height ends up in the banner view's LayoutParams, which the stub
        // builds from the requested size.
        assertEquals(250, widget("b")!!.layoutParams.height)
        for (id in ids.drop(2)) {
            call("showAdWithoutView", id)
            // The stub's show adds the view to the Activity content, so its parent proves that the
            // show arrived.
            assertSame(activity.findViewById<View>(android.R.id.content), manager.adForId(id).view.parent)
        }
    }

    @Test
    fun disposedAndUnknownAdsGiveAnError() {
        call("loadRewardedAd", "gone", "u")
        val view = manager.adForId("gone").view
        call("showAdWithoutView", "gone")
        call("disposeAd", "gone")
        // Dispose destroyed the ad, which detached its view, and then dropped the id, so the next
        // show fails.
        assertNull(view.parent)
        assertEquals("IllegalArgumentException", call("showAdWithoutView", "gone")[0])
    }

    @Test
    fun failedLoadsReachDart() {
        call("loadInterstitialAd", "blank", " ")
        AdPlugin.unregisterNativeAdFactory(FlutterEngine(), "card")
        call("loadNativeAd", "noFactory", "u", "card")
        assertEquals(listOf("onAdFailedToLoad", "blank", 2, KPAdPluginInstance.DOMAIN, "The ad unit id is blank"), events[0])
        assertEquals(listOf("onAdFailedToLoad", "noFactory", 3), events[1].take(3))
    }
}
