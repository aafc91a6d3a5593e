/*
 * Drives ShopifyPlugin through its method channel against an in-memory Storefront server and
 * checks the reply list that deliver builds: ["success", value], ["error", code, message] or
 * ["notImplemented"]. JUnit makes a new instance for each test, so each test gets its own server,
 * engine and plugin. The plugin is attached before each test and the server stopped after it, so
 * no customer or checkout carries into another test.
 */
package shopify.flutter

import com.sun.net.httpserver.HttpServer
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import storefront.Storefront
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ShopifyPluginTest {
  /**
   * Port 0 lets the system pick a free port, and "key" is the only token this server accepts, so a
   * call sent with any other key gets HTTP 401.
   */
  private val shop = Storefront(0, "key")
  private val engine = FlutterEngine()

  @Before
  fun attach() = ShopifyPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), engine))

  @After
  fun stop() = shop.stop()

  /**
   * Every call names the shop as localhost on this server's port and sends the storefront key.
   * These shared pairs come first in mapOf, so a vararg pair with the same name would replace
   * them; port lets a test aim at a different server.
   */
  private fun call(method: String, vararg args: Pair<String, Any>, key: String = "key", port: Int = shop.port) =
    deliver(engine.dartExecutor, method, mapOf("shop_domain" to "localhost:$port", "key" to key, *args))

  private fun signUp(email: String = "ann@example.com") =
    call("create_user", "name" to "Ann", "surname" to "Lee", "email" to email, "password" to "secret1")

  private fun login() = call("login", "email" to "ann@example.com", "password" to "secret1")

  /**
   * Quantity is a parameter so that shopRefusals can send 0, which the server refuses with its
   * quantity message.
   */
  private fun checkout(quantity: Int) = call("create_checkout", "email" to "ann@example.com", "cart_items" to listOf(
    mapOf("variant" to mapOf("graphQLId" to "gid://shopify/ProductVariant/7"), "quantity" to quantity)),
    "address" to mapOf("address1" to "1 Main St", "city" to "Ottawa", "country" to "Canada", "zipCode" to "K1A 0B1"))

  @Test
  fun createUserThenLogin() {
    assertEquals(listOf("success", null), signUp())
    val token = login()
    assertEquals("success", token[0])
    // Only non-emptiness is checked, because the server makes each token from a random UUID.
    assertTrue((token[1] as String).isNotEmpty())
  }

  @Test
  fun fetchCustomer() {
    // Signing up another customer first makes Ann the server's second customer, so customer_id is
    // expected to be 2.
    signUp("bo@example.com")
    signUp()
    val customer = call("fetch_customer", "access_token" to login()[1]!!)
    assertEquals(listOf("success", mapOf("customer_id" to 2L, "name" to "Ann", "surname" to "Lee", "email" to "ann@example.com")), customer)
  }

  @Test
  fun forgotPassword() {
    signUp()
    assertEquals(listOf("success", null), call("forgot_password", "email" to "ann@example.com"))
  }

  @Test
  fun createAndPayCheckout() {
    val created = checkout(2)
    val checkout = created[1] as Map<*, *>
    assertEquals("success", created[0])
    val checkoutId = "checkout_id" to checkout["checkout_id"]!!
    assertEquals(listOf("success", false), call("check_checkout", checkoutId))
    val pay = URL(checkout["url"] as String).openConnection() as HttpURLConnection
    // Before payment the checkout has no order and check_checkout answers false; a POST to its url
    // places the order, after which it answers true.
    pay.requestMethod = "POST"
    assertEquals(200, pay.responseCode)
    assertEquals(listOf("success", true), call("check_checkout", checkoutId))
  }

  @Test
  fun missingArgumentOrUnknownMethod() {
    // Leaving out password is expected to give BAD_ARGS, and a method name the plugin doesn't
    // handle is expected to give notImplemented.
    assertEquals(listOf("error", "BAD_ARGS", "Wrong arguments"), call("login", "email" to "ann@example.com"))
    assertEquals(listOf("notImplemented"), call("delete_user"))
  }

  @Test
  fun shopRefusals() {
    signUp()
    assertEquals(listOf("error", "ERROR_CODE", "Email has already been taken"), signUp())
    assertEquals(listOf("error", "ERROR_CODE", "Unidentified customer"), call("login", "email" to "ann@example.com", "password" to "wrong"))
    assertEquals(listOf("error", "ERROR_CODE", "Could not find customer"), call("forgot_password", "email" to "zed@example.com"))
    // For an unknown token the server answers customer: null with no errors, and this is expected
    // to come back as the generic "Error message".
    assertEquals(listOf("error", "ERROR_CODE", "Error message"), call("fetch_customer", "access_token" to "unknown"))
    assertEquals(listOf("error", "ERROR_CODE", "Quantity must be greater than or equal to 1"), checkout(0))
  }

  @Test
  fun wrongKeyFailsTheRequest() {
    assertEquals(listOf("error", "ERROR_CODE", "HTTP 401 Unauthorized"), call("forgot_password", "email" to "ann@example.com", key = "wrong"))
  }

  @Test
  fun answerWithOnlyErrors() {
    // This server answers every request with only a GraphQL errors list and no data. Both calls
    // are expected to give the generic "Error message", not "Throttled".
    val errorsOnly = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    errorsOnly.createContext("/") { exchange ->
      val body = "{\"errors\":[{\"message\":\"Throttled\"}]}".toByteArray()
      exchange.sendResponseHeaders(200, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    errorsOnly.start()
    val port = errorsOnly.address.port
    assertEquals(listOf("error", "ERROR_CODE", "Error message"),
      call("login", "email" to "ann@example.com", "password" to "secret1", port = port))
    assertEquals(listOf("error", "ERROR_CODE", "Error message"), call("fetch_customer", "access_token" to "abc", port = port))
    errorsOnly.stop(0)
  }
}
