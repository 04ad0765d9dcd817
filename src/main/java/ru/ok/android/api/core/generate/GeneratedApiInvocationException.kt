/*
 * Abstract-style base for generated API invocation exceptions; only subclasses can construct it,
 * always passing 0 and null upward.
 */
package ru.ok.android.api.core.generate

import ru.ok.android.api.core.ApiInvocationException

open class GeneratedApiInvocationException protected constructor() : ApiInvocationException(0, null)
