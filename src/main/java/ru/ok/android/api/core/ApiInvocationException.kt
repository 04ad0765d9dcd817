package ru.ok.android.api.core

/** A failed API call, with the error code the server gave. */
open class ApiInvocationException(val errorCode: Int, message: String?) : Exception(message)
