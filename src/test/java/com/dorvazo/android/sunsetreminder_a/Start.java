/*
 * Builds MainActivity once through setup() with a launcher intent and prints the Snooze button
 * label, the volume, offset and ring spinner choices, and the latest toast, without asserting
 * anything.
 */
package com.dorvazo.android.sunsetreminder_a;

import android.content.Intent;
import android.widget.Button;
import android.widget.Spinner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as Android's launcher does, with Robolectric as its host, and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		// Gives every media source a 500 ms duration and no preparation delay, so the shadow
		// MediaPlayer can load any ring the activity plays on launch.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		MainActivity a = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		System.out.println("Button: " + ((Button) a.findViewById(R.id.Snooze)).getText());
		System.out.println("Volume: " + ((Spinner) a.findViewById(R.id.VolumeSpinner)).getSelectedItem() + "%");
		System.out.println("Offset: " + ((Spinner) a.findViewById(R.id.OffsetSpinner)).getSelectedItem() + " minutes");
		System.out.println("Ring: " + ((Spinner) a.findViewById(R.id.RingSpinner)).getSelectedItem());
		// Shows the last toast the launch produced.
		System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
	}
}
