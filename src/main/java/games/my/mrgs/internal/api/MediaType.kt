/*
 * Lists the content types a request body can declare; value goes verbatim into the Content-Type
 * header.
 */
package games.my.mrgs.internal.api

enum class MediaType(val value: String) {
    APPLICATION_JSON("application/json; charset=utf-8")
}
