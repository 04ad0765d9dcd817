/*
 * Internal unchecked exception that carries only a message string.
 */
package ru.ok.android.externcalls.analytics.internal.storage

internal class EmptyStorageException(message: String) : RuntimeException(message)
