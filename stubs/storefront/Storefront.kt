// Stand-in for the shop's Storefront GraphQL API: an HTTP server on localhost that keeps customers,
// access tokens, checkouts and orders in memory. It runs the documents that the SDK stand-in writes
// and answers only the fields they select. A POST to a checkout's webUrl stands for paying on the
// web checkout and places that checkout's order.
package storefront

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID

/** Listens on port (0: any free one) and accepts only the storefront access token given. */
class Storefront(port: Int, private val accessToken: String) {
  private class Customer(val id: Int, val email: String, val password: String, val input: Map<*, *>)
  private class Checkout(val token: String, var order: Int? = null)

  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
  val port: Int = server.address.port
  private val customers = ArrayList<Customer>()
  private val tokens = HashMap<String, Customer>()
  private val checkouts = HashMap<String, Checkout>()
  private var lastOrder = 1000

  init {
    server.createContext("/api/graphql.json") { exchange ->
      if (exchange.requestHeaders.getFirst("X-Shopify-Storefront-Access-Token") != accessToken) {
        reply(exchange, 401, "{\"errors\":[{\"message\":\"Unauthorized\"}]}")
      } else {
        reply(exchange, 200, answer(String(exchange.requestBody.readBytes())).toString())
      }
    }
    server.createContext("/checkouts/") { exchange ->
      val checkout = checkouts[exchange.requestURI.path.substringAfterLast('/')]
      if (checkout == null || exchange.requestMethod != "POST") {
        reply(exchange, 404, "No such checkout\n")
      } else {
        val order = checkout.order ?: ++lastOrder
        checkout.order = order
        reply(exchange, 200, "Paid: order #$order\n")
      }
    }
    server.start()
  }

  fun stop() = server.stop(0)

  private fun reply(exchange: HttpExchange, status: Int, body: String) {
    val bytes = body.toByteArray()
    exchange.responseHeaders.add("Content-Type", if (body.startsWith("{")) "application/json" else "text/plain")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }

  private fun answer(body: String): JSONObject = try {
    val parser = Parser(JSONObject(body).getString("query"))
    val operation = if (parser.peek() == "mutation") "mutation" else "query"
    if (parser.peek() == operation) parser.next()
    val data = JSONObject()
    for (field in parser.document()) data.put(field.name, pick(resolve(operation, field), field.selection))
    JSONObject().put("data", data)
  } catch (e: Exception) {
    JSONObject().put("errors", JSONArray().put(JSONObject().put("message", e.message)))
  }

  private fun resolve(operation: String, field: Field): Any? {
    val input = field.args["input"] as? Map<*, *> ?: emptyMap<String, Any>()
    val email = input["email"] as? String ?: ""
    val password = input["password"] as? String ?: ""
    return when ("$operation ${field.name}") {
      "query customer" -> tokens[field.arg("customerAccessToken")]?.let(::model)
      "query node" -> checkouts[gid(field.arg("id") as String, "Checkout")]?.let(::model)
      "mutation customerCreate" -> {
        val errors = listOfNotNull(
          "Email is invalid".takeIf { '@' !in email },
          "Email has already been taken".takeIf { customers.any { it.email == email } },
          "Password is too short (minimum is 5 characters)".takeIf { password.length < 5 })
        val customer = if (errors.isEmpty()) Customer(customers.size + 1, email, password, input) else null
        customer?.let { customers += it }
        mapOf("customer" to customer?.let(::model), "userErrors" to errors.map(::error))
      }
      "mutation customerAccessTokenCreate" -> {
        val customer = customers.find { it.email == email && it.password == password }
        // These tokens never lapse, because expiresAt is only reported; the real API stops
        // accepting a customer access token once it has expired.
        val token = customer?.let { newToken().also { token -> tokens[token] = it } }
        mapOf(
          "customerAccessToken" to token?.let {
            mapOf("accessToken" to it, "expiresAt" to Instant.now().plus(30, ChronoUnit.DAYS).toString())
          },
          "customerUserErrors" to listOfNotNull(
            if (customer == null) error("Unidentified customer") + ("code" to "UNIDENTIFIED_CUSTOMER") else null))
      }
      "mutation customerRecover" -> {
        val known = customers.any { it.email == field.arg("email") }
        // This only prints, whereas the real customerRecover sends the customer a password reset
        // email.
        if (known) println("storefront: customerRecover would mail ${field.arg("email")} a reset link")
        mapOf("userErrors" to listOfNotNull(if (known) null else error("Could not find customer")))
      }
      "mutation checkoutCreate" -> {
        val items = input["lineItems"] as? List<*> ?: emptyList<Any>()
        val errors = listOfNotNull(
          "Email is invalid".takeIf { '@' !in email },
          "Quantity must be greater than or equal to 1".takeIf {
            items.any { ((it as Map<*, *>)["quantity"] as? Number ?: 0).toInt() < 1 }
          },
          "Variant is invalid".takeIf {
            // Any numeric variant id passes here, whereas the real checkoutCreate also refuses a
            // variant that the shop doesn't have.
            items.any { gid((it as Map<*, *>)["variantId"] as? String ?: "", "ProductVariant")?.toLongOrNull() == null }
          })
        val checkout = if (errors.isEmpty()) Checkout(newToken()) else null
        checkout?.let { checkouts[it.token] = it }
        mapOf("checkout" to checkout?.let(::model), "userErrors" to errors.map(::error))
      }
      else -> throw IllegalArgumentException("Field '${field.name}' doesn't exist on type '$operation'")
    }
  }

  private fun newToken() = UUID.randomUUID().toString().replace("-", "")

  private fun id(type: String, key: Any) =
    Base64.getEncoder().encodeToString("gid://shopify/$type/$key".toByteArray())

  /** The part after gid://shopify/<type>/ of a base64 global id, or null when it is not one. */
  private fun gid(id: String, type: String): String? {
    val decoded = try { String(Base64.getDecoder().decode(id)) } catch (e: IllegalArgumentException) { "" }
    return if (decoded.startsWith("gid://shopify/$type/")) decoded.substringAfterLast('/') else null
  }

  private fun error(message: String) = mapOf("field" to null, "message" to message)

  private fun model(customer: Customer) = mapOf(
    "__typename" to "Customer", "id" to id("Customer", customer.id), "email" to customer.email,
    "firstName" to customer.input["firstName"], "lastName" to customer.input["lastName"])

  private fun model(checkout: Checkout) = mapOf(
    "__typename" to "Checkout", "id" to id("Checkout", checkout.token),
    "webUrl" to "http://localhost:$port/checkouts/${checkout.token}",
    "order" to checkout.order?.let {
      mapOf("__typename" to "Order", "id" to id("Order", it), "name" to "#$it", "orderNumber" to it)
    })

  /** The selected fields of value, as JSON. */
  private fun pick(value: Any?, selection: List<Field>?): Any? = when {
    value == null -> JSONObject.NULL
    value is List<*> -> JSONArray(value.map { pick(it, selection) })
    value is Map<*, *> && selection != null -> JSONObject().also { pick(it, value, selection) }
    else -> value
  }

  private fun pick(json: JSONObject, value: Map<*, *>, selection: List<Field>) {
    for (field in selection) {
      if (field.name == "...") {
        if (value["__typename"] == field.args["on"]) pick(json, value, field.selection!!)
      } else if (field.name in value) {
        json.put(field.name, pick(value[field.name], field.selection))
      } else {
        throw IllegalArgumentException("Field '${field.name}' doesn't exist")
      }
    }
  }

  private class Field(val name: String, val args: Map<String, Any?>, val selection: List<Field>?) {
    fun arg(name: String) = args[name] ?: throw IllegalArgumentException("Field '${this.name}' needs argument '$name'")
  }

  /** Reads GraphQL: fields with arguments, nested selections and `... on Type` fragments. */
  private class Parser(document: String) {
    private val tokens = ArrayList<String>()
    private var at = 0

    init {
      var position = 0
      while (true) {
        val match = TOKEN.matchAt(document, position) ?: break
        tokens += match.groupValues[1]
        position = match.range.last + 1
      }
      if (document.substring(position).isNotBlank()) throw IllegalArgumentException("Syntax error at $position")
    }

    fun peek() = tokens.getOrNull(at)
    fun next() = tokens.getOrNull(at++) ?: throw IllegalArgumentException("Unexpected end of document")

    private fun expect(token: String) {
      val found = next()
      if (found != token) throw IllegalArgumentException("Expected $token, found $found")
    }

    /**
     * Variables, aliases, directives and named fragments are not read here, though the real API
     * accepts them, so a document that uses any of them fails with an error.
     */
    fun document(): List<Field> {
      if (peek() != "{") next()
      return selection().also { if (peek() != null) throw IllegalArgumentException("Unexpected ${peek()}") }
    }

    private fun selection(): List<Field> {
      expect("{")
      val fields = ArrayList<Field>()
      while (peek() != "}") fields += field()
      next()
      return fields
    }

    private fun field(): Field {
      val name = next()
      if (name == "...") {
        expect("on")
        return Field(name, mapOf("on" to next()), selection())
      }
      if (!name[0].isLetter() && name[0] != '_') throw IllegalArgumentException("Unexpected $name")
      val args = LinkedHashMap<String, Any?>()
      if (peek() == "(") {
        next()
        while (peek() != ")") args[next().also { expect(":") }] = value()
        next()
      }
      return Field(name, args, if (peek() == "{") selection() else null)
    }

    private fun value(): Any? {
      val token = next()
      return when {
        token.startsWith('"') -> JSONTokener(token).nextValue()
        token == "[" -> ArrayList<Any?>().apply { while (peek() != "]") add(value()); next() }
        token == "{" -> LinkedHashMap<String, Any?>().apply { while (peek() != "}") put(next().also { expect(":") }, value()); next() }
        token[0] == '-' || token[0].isDigit() -> token.toIntOrNull() ?: token.toDouble()
        token == "null" -> null
        token == "true" || token == "false" -> token.toBoolean()
        else -> token
      }
    }

    companion object {
      val TOKEN = Regex("""[\s,]*("(?:[^"\\]|\\.)*"|-?\d+(?:\.\d+)?|\.\.\.|[A-Za-z_]\w*|[{}()\[\]:])""")
    }
  }
}
