/*
 * A one-method callback, declared as a fun interface so that Kotlin lambdas convert to it.
 */
package games.my.mrgs.utils.optional

fun interface Consumer<T> {
    fun accept(t: T)
}
