// Stand-in for the Shopify Mobile Buy SDK's GraphQL client under its shrunk names: o the client
// and its builder, m a call, t a response, p a failed request, u a cache policy. A call POSTs its
// query to http://<shop domain>/api/graphql.json on a background thread.
package c.e.a

import android.content.Context
import android.os.Handler
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class o private constructor(private val domain: String, private val token: String, internal val policy: u) {
  /** The builder, made by o.a(context). */
  class a(context: Context?) {
    private var domain = ""
    private var token = ""
    private var policy: u = u.a

    fun b(shopDomain: String) = apply { domain = shopDomain }
    fun a(accessToken: String) = apply { token = accessToken }
    fun a(policy: u) = apply { this.policy = policy }
    fun a() = o(domain, token, policy)
  }

  fun a(query: d0.d4) = m(this, query.toString()) { d0.c4(it) }
  fun a(query: d0.z2) = m(this, query.toString()) { d0.y2(it) }

  internal fun post(query: String): JSONObject {
    // Plain http here, where the SDK's client sends its queries over https.
    val connection = URL("http://$domain/api/graphql.json").openConnection() as HttpURLConnection
    try {
      connection.requestMethod = "POST"
      connection.doOutput = true
      connection.setRequestProperty("X-Shopify-Storefront-Access-Token", token)
      connection.setRequestProperty("Content-Type", "application/json")
      connection.outputStream.use { it.write(JSONObject().put("query", query).toString().toByteArray()) }
      if (connection.responseCode != 200) throw p("HTTP ${connection.responseCode} ${connection.responseMessage}")
      return JSONObject(connection.inputStream.bufferedReader().readText())
    } catch (e: IOException) {
      throw p(e.toString())
    } catch (e: JSONException) {
      throw p("Bad response: ${e.message}")
    } finally {
      connection.disconnect()
    }
  }
}

class m<T> internal constructor(private val client: o, private val query: String, private val read: (JSONObject) -> T) {
  private var policy = client.policy

  fun a(policy: u) = apply { this.policy = policy }

  /** Answers on the background thread, or through handler when one is given. */
  fun a(callback: a_2<T>, handler: Handler? = null) {
    thread {
      val answer: () -> Unit = try {
        val json = client.post(query)
        val response = t(json.optJSONObject("data")?.let(read), d0.M(json).errors("errors"));
        { callback.a(response) }
      } catch (e: p) {
        { callback.a(e) }
      }
      if (handler != null) handler.post(answer) else answer()
    }
  }

  interface a_2<T> {
    fun a(e: p)
    fun a(response: t<T>)
  }
}

/** a() the data or null, b() the errors, each a() its message. */
class t<T>(private val data: T?, private val errors: List<d0.p4>) {
  fun a() = data
  fun b() = errors
}

class p(message: String) : Exception(message)

/** a network only, b cache first, b.a(n, unit) cache first for n units; no HTTP cache is set, so it is only kept. */
open class u private constructor(val expireAfterMillis: Long?) {
  object a : u(0)
  object b : u(null) {
    fun a(n: Long, unit: TimeUnit) = u(unit.toMillis(n))
  }
}
