/*
 * Declares what the theme room's list can show and the events it raises: a theme applied, or the
 * group switched.
 */
package one.me.devmenu

import unnamed.ThemeColors
import unnamed.ThemeEntry

/** What the theme room's list shows. */
interface ThemeRoomState {
    class ContentGroupCreated(val themeEntries: List<ThemeEntry>) : ThemeRoomState
}

sealed interface ThemeRoomEvent {
    class ThemeRoomApplied(val theme: ThemeColors) : ThemeRoomEvent

    class ThemeRoomGroupEnabledChanged(val isEnabled: Boolean) : ThemeRoomEvent
}
