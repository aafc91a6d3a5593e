// Stand-in for Flutter's engine: only what the plugin and the start use. Its DartExecutor keeps
// each channel's handler, and send is how the host side delivers a call to that handler.
package io.flutter.embedding.engine

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterEngine {
  val dartExecutor = DartExecutor()
}

class DartExecutor {
  internal val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()

  fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
    // Objects reach the handler as they are; Flutter encodes calls with a codec.
    handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
  }
}
