// Stand-in for Flutter's messaging: in-process delivery, and a codec using Java serialization.
package io.flutter.plugin.common

import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.nio.ByteBuffer

class BinaryMessenger {
    fun interface BinaryReply { fun reply(reply: ByteBuffer?) }

    fun interface BinaryMessageHandler { fun onMessage(message: ByteBuffer?, reply: BinaryReply) }

    private val handlers = HashMap<String, BinaryMessageHandler?>()

    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?) {
        handlers[channel] = handler
    }

    fun send(channel: String, message: ByteBuffer?, callback: BinaryReply?) {
        // Runs the handler and its reply before returning, whereas Flutter delivers messages
        // between Dart and the platform asynchronously.
        handlers[channel]?.onMessage(message) { callback?.reply(it) } ?: callback?.reply(null)
    }
}

interface MessageCodec<T> {
    fun encodeMessage(message: T?): ByteBuffer?
    fun decodeMessage(message: ByteBuffer?): T?
}

class StandardMessageCodec : MessageCodec<Any> {
    override fun encodeMessage(message: Any?): ByteBuffer? = message?.let {
        ByteBuffer.wrap(ByteArrayOutputStream().also { out -> ObjectOutputStream(out).use { o -> o.writeObject(it) } }.toByteArray())
    }

    override fun decodeMessage(message: ByteBuffer?): Any? =
        message?.let { ObjectInputStream(it.array().inputStream(it.position(), it.remaining())).readObject() }

    companion object { val INSTANCE = StandardMessageCodec() }
}
