/*
 * Holds issue types; DatabaseFileSize forwards its code, subcode, description and origin unchanged
 * to Issue, which has no level.
 */
package ru.ok.android.externcalls.analytics.observability

import one.video.calls.sdk.observability.Issue

object Issues {
    class DatabaseFileSize(code: Int, subcode: Int, description: String, origin: Exception, level: Int) : Issue(code, subcode, description, origin)
}
