/*
 * Connects a Flutter method channel to a storefront client. onMethodCall routes six method names
 * to handlers, and any other name gets notImplemented. Each handler reads a map of string
 * arguments and answers BAD_ARGS when a required one is missing. It then builds a fresh client
 * from shop_domain and key, runs an asynchronous query or mutation whose fields are picked by
 * small private objects, and turns the response into a success value or an ERROR_CODE error. Every
 * reply is posted through mainHandler, so Flutter receives it on the main looper's thread.
 */
package shopify.flutter

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.annotation.NonNull
import c.e.a.d0
import c.e.a.m
import c.e.a.o
import c.e.a.p
import c.e.a.t
import c.e.a.u
import c.e.b.a.c_2
import c.e.b.a.d_2
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.UnsupportedEncodingException
import java.util.concurrent.TimeUnit

class ShopifyPlugin : FlutterPlugin, MethodCallHandler  {
  private var context : Context? =  null
  /**
   * Shared by all handlers. Posting to it makes each Result call run on the main thread, whichever
   * thread fired the callback.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  override fun onMethodCall(call: MethodCall, result: Result) {
    when(call.method) {
      "fetch_customer" -> {
        fetchCustomer(call,  result)
        return
      }

      "create_checkout" -> {
        createCheckout(call,  result)
        return
      }

      "forgot_password" -> {
        forgotPassword(call,  result)
        return
      }

      "create_user" -> {
        createUser(call,  result)
        return
      }

      "login" -> {
        login(call,  result)
        return
      }

      "check_checkout" -> {
        checkCheckout(call,  result)
        return
      }
    }

    // Reached only when no branch matched, since each branch returns right after starting its
    // handler.
    result.notImplemented()
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    val channel = MethodChannel(flutterPluginBinding.flutterEngine.dartExecutor, "fluttershopifymobilebuy")

    // The handler registered on the channel is this new instance, and its context is the
    // application context. createClient on that instance reads that context.
    val plugin = ShopifyPlugin()
    plugin.context = flutterPluginBinding.applicationContext

    channel.setMethodCallHandler(plugin);
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    context = null
  }

  // Decodes a base64 global id and returns the number after its last '/'
  private fun parseId(encodedId: String): Long {
    val decodedBytes = Base64.decode(encodedId, Base64.DEFAULT)
    try {
      val decodedString = String(decodedBytes)
      // With no '/', lastIndexOf gives -1 and the whole decoded string is parsed, so a non-numeric id
      // throws NumberFormatException out of this method.
      return decodedString.substring(decodedString.lastIndexOf('/') + 1).toLong()
    } catch (e: UnsupportedEncodingException) {
      e.printStackTrace()
      return -1
    }
  }

  /**
   * Shared reply for every handler when the arguments are not a map, or when a required value is
   * absent or not a String.
   */
  private fun sendBadArgs(result: Result)  {
    result.error("BAD_ARGS", "Wrong arguments", null)
  }

  /**
   * Builds a new client on every call from context, the shop domain, the API key and a setting
   * built from five minutes. No client is kept between method calls.
   */
  fun createClient(domain: String, apikey: String): o {
    val builder = o.a(context)

    builder.b(domain)
    builder.a(apikey)
    builder.a(u.b.a(5, TimeUnit.MINUTES))

    return builder.a()
  }

  /**
   * Returns the message of the first entry in the payload's b() list. It falls back to "Error
   * Retry" when the payload or the list is null or empty, or when the first message is null or
   * empty. For example, a list whose first message is "" yields "Error Retry".
   */
  fun customerErrorMessage(customerCreate: d0.s1?): String {
    return if(customerCreate?.b() != null && !customerCreate.b().isEmpty() && customerCreate.b()?.get(0)?.a() != null && !customerCreate.b()[0].a().isEmpty())
      customerCreate.b()[0].a()
    else
      "Error Retry"
  }

  /**
   * Same rule as customerErrorMessage, applied to a checkout payload.
   */
  fun checkoutErrorMessage(checkoutCreate: d0.v?): String {
    return if(checkoutCreate?.b() != null && !checkoutCreate.b().isEmpty() && checkoutCreate.b()?.get(0)?.a() != null && !checkoutCreate.b()[0].a().isEmpty())
      checkoutCreate.b()[0].a()
    else
      "Error Retry"
  }

  /**
   * These three objects nest. NodeQueryBuilder selects CheckoutQuery under the root node call, and
   * CheckoutQuery selects the two fields a() and b() of OrderQuery.
   */
  private object NodeQueryBuilder: d0.d3 {
    override fun a(query : d0.c3) {
      query.a(CheckoutQuery)
    }
  }
  private object CheckoutQuery : d0.o0 {
    override fun a(query: d0.n0) {
      query.a(OrderQuery)
    }
  }

  private object OrderQuery : d0.l3 {
    override fun a(query: d0.k3) {
      query.a()
      query.b()
    }
  }

  /**
   * Answers true when the node fetched for checkout_id, cast to d0.p, has a non-null b() whose a()
   * is also non-null. It answers false whenever any of that data is missing. Only a failed call
   * becomes an error.
   */
  private fun checkCheckout(@NonNull call: MethodCall, @NonNull result: Result) {
    if(call.arguments is Map<*, *>) {
      val args = call.arguments as? Map<*, *>
      val domain = args?.get("shop_domain") as? String
      val key = args?.get("key") as? String
      val checkoutId = args?.get("checkout_id") as? String

      if(domain != null && key != null && checkoutId != null) {
        val client = createClient(domain, key)

        // checkout_id is used as given, whereas createCheckout base64-encodes the variant ids
        // itself.
        val oid =  c_2(checkoutId)

        val query = d0.a(d0.e4 { rootQuery ->
          rootQuery.a(oid, NodeQueryBuilder)
        })

        // Unlike the other handlers, this call passes u.a before enqueuing and gives null as a
        // second argument to the enqueue call.
        client.a(query).a(u.a).a(object: m.a_2<d0.c4> {
          override fun a(e: p) {
            mainHandler.post { result.error("ERROR_CODE", e.localizedMessage, null)  }
          }

          override fun a(response: t<d0.c4>) {
            if(response.a() != null &&  response.a()!!.b() != null) {
              // The cast throws ClassCastException inside the callback if the node is of another
              // type.
              val data =  response.a()!!.b() as d0.p

              if(data.b() != null && data.b()!!.a() != null) {
                mainHandler.post { result.success(true) }
              } else {
                mainHandler.post { result.success(false) }
              }
            } else {
              mainHandler.post { result.success(false) }
            }
          }
        }, null)

        return
      }
    }

    sendBadArgs(result)
  }

  /**
   * Selects, for the checkout create payload, the checkout fields from CheckoutFieldsQuery and the
   * user error fields from UserErrorFieldsQuery.
   */
  private object CheckoutPayloadQuery: d0.x {
    override fun a(query: d0.w) {
      query.a(CheckoutFieldsQuery)
      query.a(UserErrorFieldsQuery)
    }
  }

  private object CheckoutFieldsQuery : d0.o0 {
    override fun a(query: d0.n0) {
      query.a()
    }
  }

  private object UserErrorFieldsQuery : d0.r4 {
    override fun a(query: d0.q4) {
      query.a()
      query.b()
    }
  }

  /**
   * Builds a checkout creation mutation from cart_items, an optional address and email. It replies
   * with a map of url and checkout_id, or with an ERROR_CODE error whose message comes from the
   * payload errors, the response's b() list or one of four numbered fallbacks.
   */
  private fun createCheckout(@NonNull call: MethodCall, @NonNull result: Result) {
    if(call.arguments is Map<*, *>) {
      val args = call.arguments as? Map<*, *>
      val domain = args?.get("shop_domain") as? String
      val key = args?.get("key") as? String
      val cartItems = args?.get("cart_items") as? List<*>
      val addressRaw = args?.get("address") as? Map<*, *>
      val email = args?.get("email") as? String

      // address is left out of this check on purpose; the other four arguments are required.
      if(domain != null && key != null && cartItems != null && email != null) {
        val client = createClient(domain, key)

        val items = arrayListOf<d0.j0>()

        for(cartItem in cartItems) {
          // Each cart item must be a map with a variant map holding a graphQLId string and an Int
          // quantity. Otherwise the unchecked casts and !! throw out of this method.
          val product = cartItem as Map<*, *>
          val variant = product["variant"] as? Map<*, *>
          val variantGraphQLid = variant!!["graphQLId"] as? String

          // The raw graphQLId is base64-encoded with NO_WRAP so the encoded id contains no line
          // breaks. For example, "ab" becomes "YWI=".
          val encodedId: String = Base64.encodeToString(variantGraphQLid!!.toByteArray(), Base64.NO_WRAP);

          val variantId = c_2(encodedId)

          val quantity = product["quantity"] as Int

          val lineItem = d0.j0(quantity, variantId)

          items.add(lineItem)
        }

        val checkoutInput = d0.u()

        val lineItems = d_2.b(items)

        checkoutInput.a(lineItems)

        // Each address field is copied as a nullable String, so a missing key or a non-string
        // value sets null rather than failing.
        if (addressRaw != null) {
          val address = d0.w2()

          address.a(addressRaw["address1"] as? String)

          address.b(addressRaw["address2"] as? String)

          address.c(addressRaw["city"] as? String)

          address.d(addressRaw["country"] as? String)

          address.e(addressRaw["firstName"] as? String)

          address.f(addressRaw["lastName"] as? String)

          address.g(addressRaw["phone"] as? String)

          address.h(addressRaw["province"] as? String)

          address.i(addressRaw["zipCode"] as? String)

          checkoutInput.a(address)
        }

        checkoutInput.a(email)

        val query = d0.a(d0.a3 { mutationQuery ->
          mutationQuery.a(checkoutInput, CheckoutPayloadQuery)
        })

        val exec = client.a(query)

        exec.a(object: m.a_2<d0.y2> {
          override fun a(e: p) {
            mainHandler.post { result.error("ERROR_CODE", e.localizedMessage, null)  }
          }

          override fun a(response: t<d0.y2>) {
            // Checks run in this order. With data present: payload errors come first, then a
            // checkout with a non-null id gives the map, otherwise Error Retry1; an absent
            // checkout gives checkoutErrorMessage, and no payload gives Error Retry2. Without
            // data: a null b() list gives Error Retry3, a non-empty one gives its first message,
            // and an empty one gives Error Retry4.
            if(response.a() != null) {
              val data = response.a()

              if (data!!.a() != null) {
                val checkoutCreate = data.a()

                if (!checkoutCreate!!.b().isEmpty()) {

                  mainHandler.post { result.error("ERROR_CODE", checkoutCreate.b()!![0]!!.a(), null)  }

                } else {
                  if(checkoutCreate.a() != null) {
                    val checkout = checkoutCreate.a()

                    if(checkout!!.a() != null) {
                      // The id is sent in its toString form, not decoded by parseId as
                      // fetchCustomer does.
                      val checkoutCreatedId = checkout.a().toString()

                      val url = checkout.c()

                      val checkoutMap = mutableMapOf<String, Any?>()

                      checkoutMap.put("url", url)

                      checkoutMap.put("checkout_id", checkoutCreatedId)

                      mainHandler.post { result.success(checkoutMap) }

                    } else {
                      mainHandler.post { result.error("ERROR_CODE", "Error Retry1", null)  }
                    }

                  } else {
                    // This branch runs only when the payload's error list is empty, so
                    // checkoutErrorMessage always returns "Error Retry" here.
                    mainHandler.post { result.error("ERROR_CODE", checkoutErrorMessage(data.a()), null)  }
                  }
                }
              } else {
                mainHandler.post { result.error("ERROR_CODE", "Error Retry2", null)  }
              }
            }
            else if(response.b() == null) {
              mainHandler.post { result.error("ERROR_CODE", "Error Retry3", null)  }
            } else {
              if(!response.b().isEmpty()) {

                mainHandler.post { result.error("ERROR_CODE",  (response.b()!!.get(0)).a(), null) }

              } else {
                mainHandler.post {  result.error("ERROR_CODE","Error Retry4", null)  }

              }
            }
          }
        })

        return
      }
    }

    sendBadArgs(result)
  }

  /**
   * Selects the customer fields and the user error fields of the customer create payload.
   */
  private object CustomerCreateQuery: d0.u1 {
    override fun a(query: d0.t1) {
      query.a(CustomerFieldsQuery)
      query.a(CustomerUserErrorFieldsQuery)
    }
  }

  /**
   * Selects the same four customer fields as CustomerDetailsQuery.
   */
  private object CustomerFieldsQuery : d0.y1 {
    override fun a(customer: d0.x1) {
      customer.c()
      customer.b()
      customer.d()
      customer.a()
    }
  }

  private object CustomerUserErrorFieldsQuery : d0.r4 {
    override fun a(userError: d0.q4) {
      userError.a()
      userError.b()
    }
  }

  /**
   * fetchCustomer reads c() as the id, b() as the name, d() as the surname and a() as the email.
   */
  private object CustomerDetailsQuery : d0.y1 {
    override fun a(query: d0.x1) {
      query.c()
      query.b()
      query.d()
      query.a()
    }
  }

  /**
   * Creates a customer from email and password, sets name and then surname on the input, and
   * replies with null on success.
   */
  private fun createUser(@NonNull call: MethodCall, @NonNull result: Result) {
    if(call.arguments is Map<*, *>) {
      val args = call.arguments as? Map<*, *>
      val domain = args?.get("shop_domain") as? String
      val key = args?.get("key") as? String
      val name = args?.get("name") as? String
      val surname = args?.get("surname") as? String
      val email = args?.get("email") as? String
      val password = args?.get("password") as? String

      if(domain != null && key != null && name != null && surname != null && email != null && password != null) {
        val client = createClient(domain, key)

        val input = d0.r1(
          email,
          password
        )

        input.a(name)

        input.b(surname)

        val query = d0.a(d0.a3 { mutation ->
          mutation.a(input, CustomerCreateQuery)
        })

        val exec = client.a(query)

        exec.a(object: m.a_2<d0.y2> {
          override fun a(e: p) {
            mainHandler.post { result.error("ERROR_CODE", e.localizedMessage, null)  }
          }

          override fun a(response: t<d0.y2>) {
            if(response.a() != null && response.a()!!.c() != null) {
              val data = response.a()
              val customerCreate = data!!.c()

              // A non-null customer in the payload counts as success. Otherwise
              // customerErrorMessage supplies the first user error or "Error Retry".
              if(customerCreate!!.a() != null) {
                mainHandler.post { result.success(null) }
              } else {
                mainHandler.post { result.error("ERROR_CODE", customerErrorMessage(data.c()), null)  }
              }

            } else {
              // Covers missing data and a missing payload alike, so the response's own error list
              // is never consulted.
              mainHandler.post { result.error("ERROR_CODE", "Error retry", null)  }
            }
          }
        })

        return
      }
    }

    sendBadArgs(result)
  }

  /**
   * Looks up the customer for access_token and replies with a map of customer_id, name, surname
   * and email.
   */
  private fun fetchCustomer(@NonNull call: MethodCall, @NonNull result: Result) {
    if(call.arguments is Map<*, *>) {
      val args = call.arguments as? Map<*, *>
      val domain = args?.get("shop_domain") as? String
      val key = args?.get("key") as? String
      val accessToken = args?.get("access_token") as? String

      if(domain != null && key != null && accessToken != null) {
        val client = createClient(domain, key)

        val query = d0.a(d0.e4 { rootQuery ->
          rootQuery.a(accessToken, CustomerDetailsQuery)
        })

        client.a(query).a(object: m.a_2<d0.c4> {
          override fun a(e: p) {
            mainHandler.post { result.error("ERROR_CODE", e.localizedMessage, null)  }
          }

          override fun a(response: t<d0.c4>) {
            // A response with no data gets the generic error below, as when no customer came back.
            val data = response.a()

            val customer = data?.a()

            if(customer != null) {
              // c() is turned into a string before parseId decodes it as base64.
              val id: String = customer.c().toString()
              val fname = customer.b()
              val lname = customer.d()
              val email = customer.a()

              // customer_id is sent as the number after the last '/' in the decoded id, or -1 when decoding
              // fails that way.
              val numId = parseId(id)

              val customerMap = mutableMapOf<String, Any?>()

              customerMap.put("customer_id", numId)
              customerMap.put("name", fname)
              customerMap.put("surname", lname)
              customerMap.put("email", email)

              mainHandler.post { result.success(customerMap) }

              return
            }

            mainHandler.post { result.error("ERROR_CODE", "Error message", null)  }
          }

        })

        return
      }
    }

    sendBadArgs(result)
  }

  /**
   * Selects only the user error fields of the recover payload, which are all that forgotPassword
   * reads.
   */
  private object CustomerRecoverQuery: d0.b2 {
    override fun a(query: d0.a2) {
      query.a(RecoverUserErrorQuery)
    }
  }

  private object RecoverUserErrorQuery : d0.r4 {
    override fun a(userError: d0.q4) {
      userError.a()
      userError.b()
    }
  }

  /**
   * Requests password recovery for email and replies with null unless the payload lists an error.
   */
  private fun forgotPassword(@NonNull call: MethodCall, @NonNull result: Result) {
    if(call.arguments is Map<*, *>) {
      // The cast here is unchecked, but the is-check just above guarantees a map.
      val args = call.arguments as Map<*, *>
      val domain = args["shop_domain"] as? String
      val key = args["key"] as? String
      val email = args["email"] as? String

      if(domain != null && key != null && email != null) {
        val client = createClient(domain, key)

        val query = d0.a(d0.a3 { mutation ->
          mutation.a(email, CustomerRecoverQuery)
        })

        val exec = client.a(query)

        exec.a(object: m.a_2<d0.y2> {
          override fun a(e: p) {
            mainHandler.post { result.error("ERROR_CODE", e.localizedMessage, null)  }
          }

          override fun a(response: t<d0.y2>) {
            if(response.a() != null && response.a()!!.d()!= null) {
              val data = response.a()
              val customerRecover = data!!.d()

              // A null error list and an empty one both count as success. Only a non-empty list
              // becomes an error, carrying its first message.
              if(customerRecover!!.a() != null) {

                if(customerRecover.a()!!.isEmpty()) {
                  mainHandler.post { result.success(null) }
                }
                else {
                  mainHandler.post { result.error("ERROR_CODE", customerRecover.a()!!.get(0)!!.a(), null)  }
                }

              } else {
                mainHandler.post { result.success(null) }
              }

            } else {
              // Reached when the response has no data or no recover payload.
              mainHandler.post { result.error("ERROR_CODE", "Error message", null)  }
            }
          }
        })

        return
      }
    }

    sendBadArgs(result)
  }

  /**
   * Selects the access token fields and the user error fields of the token create payload.
   */
  private object LoginMutationQuery: d0.i1 {
    override fun a(query: d0.h1) {
      query.a(CustomerAccessTokenQuery)
      query.a(LoginUserErrorQuery)
    }
  }

  private object CustomerAccessTokenQuery : d0.l1 {
    override fun a(query: d0.k1) {
      query.a()
      query.b()
    }
  }

  private object LoginUserErrorQuery: d0.g2 {
    override fun a(query: d0.f2) {
      query.a()
      query.b()
    }
  }

  /**
   * Exchanges email and password for a customer access token and replies with the token string.
   */
  private fun login(@NonNull call: MethodCall, @NonNull result: Result) {
    if(call.arguments is Map<*, *>) {
      val args = call.arguments as? Map<*, *>
      val domain = args?.get("shop_domain") as? String
      val key = args?.get("key") as? String
      val email = args?.get("email") as? String
      val password = args?.get("password") as? String

      if (domain != null && key != null && email != null && password != null) {
        val client = createClient(domain, key)

        val input = d0.f1(
          email,
          password
        )

        val query = d0.a(d0.a3 { mutation ->
          mutation.a(input, LoginMutationQuery)
        })

        val exec = client.a(query)

        exec.a(object: m.a_2<d0.y2> {
          override fun a(e: p) {
            mainHandler.post { result.error("ERROR_CODE", e.localizedMessage, null)  }
          }

          override fun a(response: t<d0.y2>) {
            val data = response.a()

            if(data?.b() != null) {

              val customerAccessTokenCreate = data.b()
              // The payload's error list is checked before the token.
              if(customerAccessTokenCreate!!.b() != null && !customerAccessTokenCreate.b()!!.isEmpty()) {
                mainHandler.post { result.error("ERROR_CODE", customerAccessTokenCreate.b()!!.get(0)!!.a(), null)  }
                // Returning here stops the fallback error below from being posted as a second
                // reply to the same Result.
                return
              } else if(customerAccessTokenCreate.a() != null) {
                val customerAccessToken = customerAccessTokenCreate.a()

                if(customerAccessToken!!.a() != null) {

                  val accessToken: String = customerAccessToken.a()

                  mainHandler.post { result.success(accessToken) }
                  // Returning here likewise keeps the fallback error from following the successful
                  // reply.
                  return
                }
              }
            }

            // Reached when the data, the payload, the token object or the token string is missing.
            mainHandler.post { result.error("ERROR_CODE", "Error message", null)  }
          }
        })

        return
      }
    }

    sendBadArgs(result)
  }
}
