/*
 * Checks that the home form's date follows the calendar. HomeViewModel runs on a settable clock.
 * The moments screen is driven through the running app by changing the JVM default time zone, then
 * stopping and resuming the activity. AppFlow supplies the app, scenario, signIn, record, click
 * and waitFor.
 */
package com.pribenex.ui.home

import androidx.lifecycle.Lifecycle
import com.pribenex.AppFlow
import com.pribenex.data.repository.DefaultQuickRecordRepository
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Resuming after midnight moves the home form and moments to today, unless the user picked a date today. */
@RunWith(RobolectricTestRunner::class)
class DateRollOverTest : AppFlow() {
    /**
     * A UTC clock whose instant the test moves by hand; withZone ignores the zone and returns the
     * same clock.
     */
    private class MovableClock(var now: Instant) : Clock() {
        override fun getZone(): ZoneId = ZoneOffset.UTC
        override fun withZone(zone: ZoneId) = this
        override fun instant() = now
    }

    @Test
    fun homeMovesToTodayAfterMidnightUnlessADateWasPickedToday() {
        val clock = MovableClock(Instant.parse("2025-03-01T23:50:00Z"))
        val vm = HomeViewModel(DefaultQuickRecordRepository(app.db.dailyEntryDao(), app.db.transactionDao()), clock = clock, application = app)
        clock.now = Instant.parse("2025-03-02T00:10:00Z")
        // Twenty minutes past midnight, the stale 2025-03-01 moves to 2025-03-02.
        vm.refreshDateIfStale()
        assertEquals(LocalDate.of(2025, 3, 2), vm.state.value.entryDate)
        vm.onDateChanged(LocalDate.of(2025, 2, 20))
        clock.now = Instant.parse("2025-03-02T22:00:00Z")
        vm.refreshDateIfStale()
        // A date picked on 03-02 holds through the rest of that day, even at 22:00.
        assertEquals(LocalDate.of(2025, 2, 20), vm.state.value.entryDate)
        clock.now = Instant.parse("2025-03-03T00:05:00Z")
        vm.refreshDateIfStale()
        // Once 03-03 begins, the pick made on 03-02 no longer counts, and the form moves to the
        // new day.
        assertEquals(LocalDate.of(2025, 3, 3), vm.state.value.entryDate)
    }

    @Test
    fun momentsMovesToTheNewDayOnResumeAfterASignInFromTheLoginScreen() {
        signIn()
        record("1.00")
        click("moments")
        waitFor { shows("${LocalDate.now().monthValue}月${LocalDate.now().dayOfMonth}日") }
        val zone = TimeZone.getDefault()
        try {
            // Etc/GMT-14 is UTC+14 and Etc/GMT+12 is UTC−12, since POSIX inverts the sign. The two
            // are 26 hours apart, so at least one shows a different date from the current zone and
            // first always finds a match.
            TimeZone.setDefault(listOf("Etc/GMT-14", "Etc/GMT+12").map(TimeZone::getTimeZone).first { LocalDate.now(it.toZoneId()) != LocalDate.now() })
            // Stopping and then resuming the activity runs its resume-time date check with the new
            // zone.
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            val today = LocalDate.now()
            waitFor { shows("${today.monthValue}月${today.dayOfMonth}日") }
        } finally {
            // The default zone is restored even if waitFor fails, so later tests see the usual
            // date.
            TimeZone.setDefault(zone)
        }
    }
}
