/*
 * SSLException subtype created with a null detail message and no cause.
 */
package one.me.net.ssl.api

import javax.net.ssl.SSLException

class InvalidSslIntegrityException protected constructor() : SSLException(null as String?)
