package shopify.flutter

import android.os.Looper
import io.flutter.embedding.engine.DartExecutor
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import storefront.Storefront
import kotlin.system.exitProcess

/**
 * The start: does the Flutter engine's part under Robolectric. It starts the Storefront stand-in on
 * the port and with the token given, attaches the plugin, then reads lines
 * `<method> <JSON object of arguments>` and prints each reply.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    // main fills example.args as "<port> <token>". With fewer than two words the destructuring
    // throws, and any words after the second are ignored.
    val (port, token) = System.getProperty("example.args").split(" ")
    val shop = Storefront(port.toInt(), token)
    val engine = FlutterEngine()
    val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), engine)
    val plugin = ShopifyPlugin()
    plugin.onAttachedToEngine(binding)
    println("Storefront stand-in on localhost:${shop.port}; type <method> <JSON arguments>")
    // Each line is split at most once, so spaces inside the JSON stay: `login {"a": 1}` gives
    // "login" and `{"a": 1}`. A blank line leaves one empty part and is skipped.
    System.`in`.bufferedReader().forEachLine { line ->
      val parts = line.trim().split(Regex("\\s+"), 2)
      try {
        if (parts[0].isNotEmpty()) {
          // A method with nothing after it gets null arguments. Only the first JSON value after
          // the method is read.
          val args = parts.getOrNull(1)?.let { flutterValue(JSONTokener(it).nextValue()) }
          println("${parts[0]} ${deliver(engine.dartExecutor, parts[0], args).joinToString(" ")}")
        }
      } catch (e: JSONException) {
        // Only bad JSON is reported line by line; any other exception ends the loop and fails the
        // run.
        println("${parts[0]} bad JSON: ${e.message}")
      }
    }
    plugin.onDetachedFromEngine(binding)
    shop.stop()
  }

  companion object {
    /**
     * JUnit builds the test class itself and passes it no arguments, so they travel in a system
     * property.
     */
    @JvmStatic
    fun main(args: Array<String>) {
      System.setProperty("example.args", args.joinToString(" "))
      val run = JUnitCore.runClasses(Example::class.java)
      run.failures.forEach { println(it.trace) }
      // Robolectric's main looper thread never ends by itself.
      exitProcess(if (run.wasSuccessful()) 0 else 1)
    }
  }
}

/** The Map, List, String and Int values that Flutter sends for a JSON value. */
fun flutterValue(json: Any?): Any? = when (json) {
  is JSONObject -> json.keys().asSequence().associateWith { flutterValue(json.get(it)) }
  is JSONArray -> List(json.length()) { flutterValue(json.get(it)) }
  // JSON null becomes Kotlin null, as a Dart null would arrive.
  JSONObject.NULL -> null
  else -> json
}

/**
 * Delivers a call on "fluttershopifymobilebuy" and idles the main looper until it is answered:
 * ["success", value], ["error", code, message] or ["notImplemented"].
 */
fun deliver(executor: DartExecutor, method: String, args: Any?): List<Any?> {
  var answer: List<Any?>? = null
  executor.send("fluttershopifymobilebuy", MethodCall(method, args), object : MethodChannel.Result {
    override fun success(result: Any?) { answer = listOf("success", result) }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = listOf("error", errorCode, errorMessage) }
    override fun notImplemented() { answer = listOf("notImplemented") }
  })
  // After 10 000 ms without a reply the call gives ["no answer"].
  val deadline = System.currentTimeMillis() + 10_000
  while (answer == null && System.currentTimeMillis() < deadline) {
    // Replies posted to Robolectric's main looper run only when this thread idles it. Without
    // this, answer stays null until the deadline.
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(5)
  }
  return answer ?: listOf("no answer")
}
