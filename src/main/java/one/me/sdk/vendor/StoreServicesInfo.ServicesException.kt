/*
 * Declares an open Exception subtype built from a message, with or without a cause.
 */
package one.me.sdk.vendor

open class `StoreServicesInfo$ServicesException` : Exception {
  constructor(message: String) : super(message)

  constructor(message: String, cause: Throwable) : super(message, cause)
}
