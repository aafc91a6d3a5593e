// Stand-in for the Shopify Mobile Buy SDK's Storefront schema under its shrunk names: the query
// builders write GraphQL text, the inputs write GraphQL input objects, and the models read the
// reply's JSON. Only the members that the plugin calls are here.
package c.e.a

import c.e.b.a.c_2
import c.e.b.a.d_2
import org.json.JSONObject

object d0 {
  fun a(definition: e4) = d4().also { definition.a(it) }
  fun a(definition: a3) = z2().also { definition.a(it) }

  fun interface e4 { fun a(query: d4) }
  fun interface a3 { fun a(query: z2) }
  interface d3 { fun a(query: c3) }
  interface x { fun a(query: w) }
  interface r4 { fun a(query: q4) }
  interface u1 { fun a(query: t1) }
  interface y1 { fun a(query: x1) }
  interface b2 { fun a(query: a2) }
  interface i1 { fun a(query: h1) }
  interface l1 { fun a(query: k1) }
  interface g2 { fun a(query: f2) }
  interface o0 { fun a(query: n0) }
  interface l3 { fun a(query: k3) }

  /** A selection set being written: each call adds a field, with its arguments and selection. */
  open class Q(private val text: StringBuilder) {
    internal fun f(field: String, selection: ((StringBuilder) -> Unit)? = null) {
      text.append(' ').append(field)
      if (selection != null) {
        text.append(" {")
        selection(text)
        text.append(" }")
      }
    }

    override fun toString() = "$text }"
  }

  /** The query root: node(id:), customer(customerAccessToken:). */
  class d4 : Q(StringBuilder("query {")) {
    fun a(id: c_2, d: d3) = f("node(id: ${value(id)})") { d.a(c3(it)) }
    fun a(customerAccessToken: String, d: y1) = f("customer(customerAccessToken: ${value(customerAccessToken)})") { d.a(x1(it)) }
  }

  /** The mutation root. */
  class z2 : Q(StringBuilder("mutation {")) {
    fun a(input: u, d: x) = f("checkoutCreate(input: ${value(input)})") { d.a(w(it)) }
    fun a(input: r1, d: u1) = f("customerCreate(input: ${value(input)})") { d.a(t1(it)) }
    fun a(email: String, d: b2) = f("customerRecover(email: ${value(email)})") { d.a(a2(it)) }
    fun a(input: f1, d: i1) = f("customerAccessTokenCreate(input: ${value(input)})") { d.a(h1(it)) }
  }

  class c3(text: StringBuilder) : Q(text) {
    init { f("__typename"); f("id") }
    fun a(d: o0) = f("... on Checkout") { d.a(n0(it)) }
  }

  class n0(text: StringBuilder) : Q(text) {
    init { f("id") }
    fun a() = f("webUrl")
    fun a(d: l3) = f("order") { d.a(k3(it)) }
  }

  class k3(text: StringBuilder) : Q(text) {
    init { f("id") }
    fun a() = f("name")
    fun b() = f("orderNumber")
  }

  class w(text: StringBuilder) : Q(text) {
    fun a(d: o0) = f("checkout") { d.a(n0(it)) }
    fun a(d: r4) = f("userErrors") { d.a(q4(it)) }
  }

  class t1(text: StringBuilder) : Q(text) {
    fun a(d: y1) = f("customer") { d.a(x1(it)) }
    fun a(d: r4) = f("userErrors") { d.a(q4(it)) }
  }

  class a2(text: StringBuilder) : Q(text) {
    fun a(d: r4) = f("userErrors") { d.a(q4(it)) }
  }

  class h1(text: StringBuilder) : Q(text) {
    fun a(d: l1) = f("customerAccessToken") { d.a(k1(it)) }
    fun a(d: g2) = f("customerUserErrors") { d.a(f2(it)) }
  }

  class x1(text: StringBuilder) : Q(text) {
    fun a() = f("email")
    fun b() = f("firstName")
    fun c() = f("id")
    fun d() = f("lastName")
  }

  class k1(text: StringBuilder) : Q(text) {
    fun a() = f("accessToken")
    fun b() = f("expiresAt")
  }

  class q4(text: StringBuilder) : Q(text) {
    fun a() = f("field")
    fun b() = f("message")
  }

  class f2(text: StringBuilder) : Q(text) {
    fun a() = f("code")
    fun b() = f("message")
  }

  private fun value(v: Any?): String = when (v) {
    is String -> JSONObject.quote(v)
    is c_2 -> JSONObject.quote(v.toString())
    is List<*> -> v.joinToString(", ", "[", "]") { value(it) }
    is In -> v.fields.entries.joinToString(", ", "{", "}") { "${it.key}: ${value(it.value)}" }
    else -> v.toString()
  }

  /** An input object: the fields set, in order; a null leaves the field out. */
  open class In {
    internal val fields = LinkedHashMap<String, Any>()
    /**
     * The SDK's generated inputs write a field as null when its setter is given null, whereas here
     * the field is left out.
     */
    internal fun set(name: String, v: Any?) {
      if (v != null) fields[name] = v
    }
  }

  /** CheckoutCreateInput. */
  class u : In() {
    fun a(lineItems: d_2<List<j0>>) = set("lineItems", lineItems.value)
    fun a(shippingAddress: w2) = set("shippingAddress", shippingAddress)
    fun a(email: String) = set("email", email)
  }

  class j0(quantity: Int, variantId: c_2) : In() {
    init { set("quantity", quantity); set("variantId", variantId) }
  }

  /** MailingAddressInput. */
  class w2 : In() {
    fun a(v: String?) = set("address1", v)
    fun b(v: String?) = set("address2", v)
    fun c(v: String?) = set("city", v)
    fun d(v: String?) = set("country", v)
    fun e(v: String?) = set("firstName", v)
    fun f(v: String?) = set("lastName", v)
    fun g(v: String?) = set("phone", v)
    fun h(v: String?) = set("province", v)
    fun i(v: String?) = set("zip", v)
  }

  /** CustomerCreateInput. */
  class r1(email: String, password: String) : In() {
    init { set("email", email); set("password", password) }
    fun a(firstName: String) = set("firstName", firstName)
    fun b(lastName: String) = set("lastName", lastName)
  }

  /** CustomerAccessTokenCreateInput. */
  class f1(email: String, password: String) : In() {
    init { set("email", email); set("password", password) }
  }

  /** A model: an object of the reply's JSON. */
  open class M(protected val json: JSONObject) {
    protected fun s(name: String): String? = if (json.isNull(name)) null else json.getString(name)
    protected fun id() = s("id")?.let { c_2(it) }
    protected fun <T> o(name: String, model: (JSONObject) -> T) = json.optJSONObject(name)?.let(model)
    internal fun errors(name: String): List<p4> {
      val list = json.optJSONArray(name) ?: return emptyList()
      return List(list.length()) { p4(list.getJSONObject(it)) }
    }
  }

  /** QueryRoot: a() customer, b() node. */
  class c4(json: JSONObject) : M(json) {
    fun a() = o("customer") { w1(it) }
    fun b(): Any? = o("node") { if (it.optString("__typename") == "Checkout") p(it) else M(it) }
  }

  /** Mutation. */
  class y2(json: JSONObject) : M(json) {
    fun a() = o("checkoutCreate") { v(it) }
    fun b() = o("customerAccessTokenCreate") { g1(it) }
    fun c() = o("customerCreate") { s1(it) }
    fun d() = o("customerRecover") { z1(it) }
  }

  /** CheckoutCreatePayload. */
  class v(json: JSONObject) : M(json) {
    fun a() = o("checkout") { p(it) }
    fun b() = errors("userErrors")
  }

  /** Checkout. */
  class p(json: JSONObject) : M(json) {
    fun a() = id()
    fun b() = o("order") { j3(it) }
    fun c() = s("webUrl")
  }

  /** Order. */
  class j3(json: JSONObject) : M(json) {
    fun a() = s("name")
  }

  /** CustomerCreatePayload. */
  class s1(json: JSONObject) : M(json) {
    fun a() = o("customer") { w1(it) }
    fun b() = errors("userErrors")
  }

  /** Customer. */
  class w1(json: JSONObject) : M(json) {
    fun a() = s("email")
    fun b() = s("firstName")
    fun c() = id()
    fun d() = s("lastName")
  }

  /** CustomerRecoverPayload. */
  class z1(json: JSONObject) : M(json) {
    fun a() = errors("userErrors")
  }

  /** CustomerAccessTokenCreatePayload. */
  class g1(json: JSONObject) : M(json) {
    fun a() = o("customerAccessToken") { j1(it) }
    fun b() = errors("customerUserErrors")
  }

  /** CustomerAccessToken. */
  class j1(json: JSONObject) : M(json) {
    fun a(): String = json.getString("accessToken")
  }

  /** A user error, a customer user error or a GraphQL error: a() its message. */
  class p4(json: JSONObject) : M(json) {
    fun a(): String = json.optString("message")
  }
}
