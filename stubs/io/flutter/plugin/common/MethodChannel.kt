// Stand-in for Flutter's method channel: a named channel on the engine's DartExecutor, the call it
// carries and the result that answers it.
package io.flutter.plugin.common

import io.flutter.embedding.engine.DartExecutor

class MethodCall(val method: String, val arguments: Any?)

class MethodChannel(private val messenger: DartExecutor, private val name: String) {
  fun setMethodCallHandler(handler: MethodCallHandler?) {
    messenger.handlers[name] = handler
  }

  interface MethodCallHandler {
    /**
     * A throw here reaches send's caller; Flutter answers it as an error.
     */
    fun onMethodCall(call: MethodCall, result: Result)
  }

  interface Result {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
  }
}
