/*
 * Declares an empty public interface with no members, used only as a type to implement.
 */
package one.me.sdk.richvector

public interface AnimationTarget
