/*
 * Holds issue types; DatabaseFileSize forwards all of its constructor arguments unchanged to
 * Issue.
 */
package ru.ok.android.externcalls.analytics.observability

import one.video.calls.sdk.observability.Issue

object Issues {
    class DatabaseFileSize(code: Int, subcode: Int, description: String, origin: Exception, level: Int) : Issue(code, subcode, description, origin, level)
}
