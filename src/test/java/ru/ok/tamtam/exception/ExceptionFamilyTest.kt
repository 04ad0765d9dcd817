package ru.ok.tamtam.exception

import one.me.metric.sdk.utils.FailMetricException
import one.me.net.ssl.common.internal.TrustManagerException
import one.me.sdk.statistics.perf.utils.LazyModeEventLimitException
import one.me.selfservice.internal.InstallException
import one.video.calls.sdk.observability.Issue
import ru.ok.android.externcalls.analytics.observability.Issues
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import unnamed.MetricSource

class ExceptionFamilyTest {
    @Test
    fun keysMessagesAndCausesCarryThroughSubclasses() {
        val cause = IllegalStateException("io")
        val install = InstallException("failed", cause)
        assertEquals("73325", install.key)
        assertEquals("failed", install.message)
        assertSame(cause, install.cause)

        // These callers leave the message, or the cause, to the default.
        val trust = TrustManagerException(cause)
        assertEquals("50540", trust.key)
        assertNull(trust.message)
        assertSame(cause, trust.cause)
        val lazy = LazyModeEventLimitException("too many")
        assertEquals("perfsdk", lazy.key)
        assertEquals("too many", lazy.message)
        assertNull(lazy.cause)
    }

    @Test
    fun issuesNarrowTheirCodeAndKeepTheOrigin() {
        val origin = RuntimeException("disk")
        val issue: Issue = Issues.DatabaseFileSize(40000, 3, "big", origin, 1)
        assertEquals((-25536).toShort(), issue.code)
        assertEquals(3, issue.category)
        assertEquals("big", issue.message)
        assertSame(origin, issue.cause)
        assertEquals("perf=startup", FailMetricException("startup", MetricSource("perf")).message)
    }
}
