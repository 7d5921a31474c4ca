/*
 * Checks Sunset's sunrise and sunset times against almanac values to within five minutes, for a
 * half-hour zone, a whole-hour zone and a high-latitude place. Each test sets the default zone
 * before building its Date, because both the deprecated Date constructor and getHours read that
 * zone; restoreZone puts the original back.
 */
package com.dorvazo.android.sunsetreminder_a;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Test;

public class SunsetTest {
	private final TimeZone zone = TimeZone.getDefault();
	private final Sunset sunset = new Sunset();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** Almanac time of day, within a few minutes. */
	private static void assertNear(int hour, int minute, Date actual) {
		// Compares minutes since midnight, so 19:22 becomes 1162 and any result from 1157 to 1167
		// passes.
		assertEquals(hour * 60 + minute, actual.getHours() * 60 + actual.getMinutes(), 5);
	}

	@Test
	public void halfHourZoneKeepsItsHalfHour() {
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		// Years count from 1900 and months from zero, and the Date is local midnight in the zone
		// set just above.
		Date day = new Date(126, 5, 21);
		assertNear(19, 22, sunset.SunSetTime(day, 28.61, 77.21));
		assertNear(5, 24, sunset.SunRiseTime(day, 28.61, 77.21));
	}

	@Test
	public void wholeHourZoneInWinterAndSpring() {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Date day = new Date(126, 0, 15);
		assertNear(16, 20, sunset.SunSetTime(day, 51.5, -0.12));
		assertNear(8, 2, sunset.SunRiseTime(day, 51.5, -0.12));
		// In spring a month's error moves sunrise by about an hour.
		assertNear(5, 8, sunset.SunRiseTime(new Date(126, 3, 15), 51.5, -0.12));
	}

	@Test
	public void polarDayGivesTheNoSunsetMarker() {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Date day = new Date(126, 5, 21);
		// Both methods must return this exact fixed Date instead of a time.
		Date marker = new Date(1, 1, 1, 1, 1, 1);
		assertEquals(marker, sunset.SunSetTime(day, 78.22, 15.65));
		assertEquals(marker, sunset.SunRiseTime(day, 78.22, 15.65));
	}
}
