// Stand-in for Flutter's platform views.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import io.flutter.plugin.common.MessageCodec

class PlatformViewRegistry {
    /**
     * A readable map here; Flutter's registry only offers registerViewFactory.
     */
    val factories = HashMap<String, PlatformViewFactory>()

    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory) = factories.putIfAbsent(viewTypeId, factory) == null
}

abstract class PlatformViewFactory(val createArgsCodec: MessageCodec<Any>?) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

interface PlatformView {
    fun getView(): View?
    fun dispose()
}
