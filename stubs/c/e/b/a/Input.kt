// Stand-in for the SDK's GraphQL scalars under their shrunk names: c_2 an ID, d_2 an input value.
package c.e.b.a

class c_2(private val id: String) {
  override fun toString() = id
}

class d_2<out T> private constructor(val value: T) {
  companion object {
    fun <T> b(value: T) = d_2(value)
  }
}
