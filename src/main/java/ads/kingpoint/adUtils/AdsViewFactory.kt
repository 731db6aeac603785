/*
 * Builds the platform view for an ad widget: the id Dart passes as creation args is looked up
 * among the tracked ads, and that ad's own view is returned.
 */
package ads.kingpoint.adUtils

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/** The ad widget: its args are a tracked adId. */
class AdsViewFactory(private val manager: AdInstanceManager) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?) = object : PlatformView {
        private val view = manager.adForId(args as String).view

        override fun getView() = view

        override fun dispose() {}
    }
}
