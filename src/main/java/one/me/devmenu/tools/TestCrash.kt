/*
 * Declares a RuntimeException subclass with no message, cause or state of its own.
 */
package one.me.devmenu.tools

class TestCrash : RuntimeException()
