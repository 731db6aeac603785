// Stand-in for Flutter's engine.
package io.flutter.embedding.engine

/**
 * Empty here; Flutter's engine needs a Context and runs Dart.
 */
class FlutterEngine
