/*
 * Drives MainActivity under Robolectric and checks how it handles saved preferences, spinner
 * choices, the Snooze button, the options menu and boot: which ring plays and how loud, which
 * toasts appear, what is written back to SharedPreferences, and which alarm AlarmManager holds.
 * Each test seeds preferences and, where needed, a network location fix before building the
 * activity, then reads the results through Robolectric shadows and MainActivity's static fields.
 * The default zone is forced to UTC around every test. Alarm times are checked by recomputing
 * sunset with Sunset for the same coordinates.
 */
package com.dorvazo.android.sunsetreminder_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.ToneGenerator;
import android.os.Looper;
import android.widget.Spinner;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Options-menu item ids handed to clickMenuItem; the assertions on its result need the
	 * activity to handle these ids.
	 */
	private static final int DISABLE_ID = 2, DEBUG_ID = 3;
	/**
	 * The fix that every location-based test uses. assertSunsetAlarm recomputes sunset from these,
	 * so the London fallback used without a fix must give the same sunset.
	 */
	private static final double LAT = 51.5, LON = -0.12;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Captured when JUnit builds the test instance, before setUp switches to UTC, so restoreZone
	 * can put the real default back.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// The static player outlives activity instances; clearing it lets assertNull show that a
		// run created no player.
		MainActivity.mediaPlayer = null;
		// Gives every media source a 500 ms duration and no preparation delay, so the shadow
		// MediaPlayer accepts the app's raw ring resources and can reach STARTED.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences(MainActivity.PREFS_NAME, 0);
	}

	private Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
	}

	private ActivityController<MainActivity> start(Intent intent) {
		// setup() carries the activity through create, start, resume and visible, so everything it
		// does on launch has happened before the test looks.
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	private void giveFix() {
		LocationManager lm = app.getSystemService(LocationManager.class);
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(LAT);
		l.setLongitude(LON);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// The enabled network provider with this last known location is what the activity finds as
		// a current fix.
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
	}

	private List<ScheduledAlarm> alarms() {
		return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
	}

	private Spinner spinner(MainActivity a, int id) {
		return a.findViewById(id);
	}

	private void select(MainActivity a, int id, int pos) {
		spinner(a, id).setSelection(pos);
		// Spinner selection callbacks are posted to the main looper; idling runs them so the toast
		// and state change exist before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void snooze(MainActivity a) {
		a.findViewById(R.id.Snooze).performClick();
	}

	/** Checks that the one alarm left opens MainActivity at that place's sunset plus the offset in minutes. */
	private ScheduledAlarm assertSunsetAlarm(int offset) {
		assertEquals(1, alarms().size());
		ScheduledAlarm alarm = alarms().get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(MainActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		long at = alarm.getTriggerAtMs();
		// Sunset is asked for the day of the trigger minus the offset. Example: with offset -10
		// and a trigger at 16:10, the call gets 16:20, and that day's sunset of 16:20 plus -10
		// minutes must equal 16:10 exactly.
		Date sunset = new Sunset().SunSetTime(new Date(at - offset * 60000L), LAT, LON);
		assertEquals(sunset.getTime() + offset * 60000L, at);
		// The chosen sunset must still lie ahead, not one already past.
		assertTrue(at > System.currentTimeMillis());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.NextSunsetAt) + " "));
		return alarm;
	}

	@Test
	public void reminderShowsSavedSettingsRingsAndReleasesTheWakeLock() {
		// Positions 3, 14 and 2 of the volume, offset and ring spinners; the assertions below show
		// them as 75, 10 and oldmd.
		prefs().edit().putInt("volumePos", 3).putInt("volumeVal", 75).putInt("offsetPosNew", 14)
				.putInt("optionRingPos", 2).commit();
		MainActivity a = start(launcher()).get();
		assertEquals("75", spinner(a, R.id.VolumeSpinner).getSelectedItem());
		assertEquals("10", spinner(a, R.id.OffsetSpinner).getSelectedItem());
		assertEquals("oldmd", spinner(a, R.id.RingSpinner).getSelectedItem());
		ShadowMediaPlayer player = shadowOf(MainActivity.mediaPlayer);
		assertEquals(R.raw.oldmd, player.getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		// The stored volumeVal of 75 reaches the player as 0.75.
		assertEquals(0.75f, player.getLeftVolume(), 0.001);
		// A wake lock was taken while reminding and must be released by the end of setup.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void choosingAVolumeIsUsedAndKept() {
		// Ring position 1 plays through MediaPlayer, so the volume change can be seen on the
		// player.
		prefs().edit().putInt("optionRingPos", 1).commit();
		ActivityController<MainActivity> c = start(launcher());
		select(c.get(), R.id.VolumeSpinner, 4);
		assertEquals("Volume set to 100%", ShadowToast.getTextOfLatestToast());
		assertEquals(1f, shadowOf(MainActivity.mediaPlayer).getLeftVolume(), 0.001);
		// Saved values are checked only after pause and stop, by which point the activity must
		// have written them.
		c.pause().stop();
		assertEquals(100, prefs().getInt("volumeVal", 0));
		assertEquals(4, prefs().getInt("volumePos", 0));
	}

	@Test
	public void choosingAnOffsetTellsBeforeAfterOrNone() {
		MainActivity a = start(launcher()).get();
		// Offset positions 10, 15 and 12 map to -10, 15 and 0 minutes; negative means before
		// sunset, and zero gets its own message.
		select(a, R.id.OffsetSpinner, 10);
		assertEquals("Offset= 10 minutes BEFORE sunset ", ShadowToast.getTextOfLatestToast());
		assertEquals(-10, MainActivity.optionOffsetVal);
		select(a, R.id.OffsetSpinner, 15);
		assertEquals("Offset= 15 minutes AFTER sunset ", ShadowToast.getTextOfLatestToast());
		assertEquals(15, MainActivity.optionOffsetVal);
		select(a, R.id.OffsetSpinner, 12);
		assertEquals("Offset= 0 minutes", ShadowToast.getTextOfLatestToast());
		assertEquals(0, MainActivity.optionOffsetVal);
	}

	@Test
	public void choosingARingPlaysItAndReleasesTheLastPlayer() {
		// Position 4 is snight, a MediaPlayer ring, so a first player exists to be replaced.
		prefs().edit().putInt("optionRingPos", 4).commit();
		MainActivity a = start(launcher()).get();
		ShadowMediaPlayer first = shadowOf(MainActivity.mediaPlayer);
		assertEquals(R.raw.snight, first.getSourceResId());
		select(a, R.id.RingSpinner, 3);
		assertEquals("Ring set to flag", ShadowToast.getTextOfLatestToast());
		assertEquals(R.raw.flag, shadowOf(MainActivity.mediaPlayer).getSourceResId());
		// Switching the ring must release the old player, which puts its shadow in END.
		assertEquals(ShadowMediaPlayer.State.END, first.getState());
		select(a, R.id.RingSpinner, 0);
		assertEquals("Ring set to ReliableRing", ShadowToast.getTextOfLatestToast());
		// ReliableRing plays through ToneGenerator, and the static player is cleared.
		assertNull(MainActivity.mediaPlayer);
		assertEquals(ToneGenerator.TONE_CDMA_CALL_SIGNAL_ISDN_INTERGROUP, ShadowToneGenerator.getPlayedTones().get(0).type());
	}

	@Test
	public void snoozeWithAFixSetsTheSunsetAlarmAndFinishes() {
		giveFix();
		// Offset position 10 is -10 minutes, matching assertSunsetAlarm(-10).
		prefs().edit().putInt("offsetPosNew", 10).commit();
		MainActivity a = start(launcher()).get();
		snooze(a);
		assertSunsetAlarm(-10);
		assertTrue(a.isFinishing());
		// Snooze also copies the fix into the activity's static latitude.
		assertEquals(LAT, MainActivity.locationLatitude, 1e-9);
	}

	@Test
	public void snoozeWithoutAFixUsesTheSavedLocationOrLondon() {
		MainActivity a = start(launcher()).get();
		snooze(a);
		// With no fix and no saved location, the London toast appears and the alarm is set for
		// London's sunset.
		assertTrue(ShadowToast.showedToast(app.getString(R.string.LocationUnknownAssumingLondon)));
		assertSunsetAlarm(0);
		assertTrue(a.isFinishing());

		// Saved coordinates, stored as floats, are used when there is no fix. The alarm count
		// staying at 1 shows the new alarm replaces the first instead of adding another.
		prefs().edit().putFloat("locationLatitude", (float) LAT).putFloat("locationLongitude", (float) LON).commit();
		snooze(start(launcher()).get());
		assertTrue(ShadowToast.showedToast(app.getString(R.string.LocationUnknownUsingPrevious)));
		assertEquals(1, alarms().size());
	}

	@Test
	public void debugShowsTheCurrentTime() throws Exception {
		MainActivity a = start(launcher()).get();
		assertTrue(shadowOf(a).clickMenuItem(DEBUG_ID));
		// The toast must be in the Date.toString pattern and show a time within five seconds of
		// now.
		Date shown = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(ShadowToast.getTextOfLatestToast());
		assertEquals(System.currentTimeMillis(), shown.getTime(), 5000);
	}

	@Test
	public void bootReschedulesSilentlyOrFinishesWhenDisabled() {
		giveFix();
		// The boot broadcast must lead to MainActivity being started with the reboot category;
		// idling the looper delivers it.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.hasCategory("reboot"));
		// A reboot start reschedules the alarm but stays silent: no held wake lock, no player, no
		// tone.
		MainActivity a = start(started).get();
		assertSunsetAlarm(0);
		assertTrue(a.isFinishing());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertNull(MainActivity.mediaPlayer);
		assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());

		// In disabled mode a reboot start finishes at once, and the alarm count stays at the one
		// set above, so no second alarm is added.
		prefs().edit().putBoolean("disabledMode", true).commit();
		a = start(new Intent(app, MainActivity.class).addCategory("reboot")).get();
		assertTrue(a.isFinishing());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(1, alarms().size());
	}

	@Test
	public void settingsLastWithTheOldOffsetConverted() {
		// Only the old offsetPos key is set; position 2 there must become offsetPosNew 10, which
		// shows as -10.
		prefs().edit().putInt("offsetPos", 2).putInt("optionRingPos", 3).commit();
		ActivityController<MainActivity> c = start(launcher());
		assertEquals("-10", spinner(c.get(), R.id.OffsetSpinner).getSelectedItem());
		assertEquals(-10, MainActivity.optionOffsetVal);
		c.pause().stop();
		// On stop, the old key is reset to 0 and the converted position is saved under
		// offsetPosNew, and the next launch shows -10 and flag again.
		assertEquals(0, prefs().getInt("offsetPos", -1));
		assertEquals(10, prefs().getInt("offsetPosNew", -1));
		MainActivity again = start(launcher()).get();
		assertEquals("-10", spinner(again, R.id.OffsetSpinner).getSelectedItem());
		assertEquals("flag", spinner(again, R.id.RingSpinner).getSelectedItem());
	}

	@Test
	public void disableFromTheAlarmReplacesTheReminder() {
		giveFix();
		snooze(start(launcher()).get());
		// Reopens the activity with the exact intent the sunset alarm would fire.
		Intent alarmIntent = shadowOf(assertSunsetAlarm(0).operation).getSavedIntent();
		ActivityController<MainActivity> c = start(new Intent(alarmIntent));
		assertTrue(shadowOf(c.get()).clickMenuItem(DISABLE_ID));
		assertEquals(1, alarms().size());
		// Disabling replaces the reminder with a single alarm at time 0 that still targets
		// MainActivity.
		assertEquals(0, alarms().get(0).getTriggerAtMs());
		assertEquals(MainActivity.class.getName(), shadowOf(alarms().get(0).operation).getSavedIntent().getComponent().getClassName());
		assertEquals(app.getString(R.string.SunsetReminderDisabled), ShadowToast.getTextOfLatestToast());
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		// Even after the activity is destroyed, a reboot start must see the disabled state,
		// finish, and leave that alarm as it is.
		assertTrue(start(new Intent(app, MainActivity.class).addCategory("reboot")).get().isFinishing());
		assertEquals(1, alarms().size());
		assertEquals(0, alarms().get(0).getTriggerAtMs());
	}
}
