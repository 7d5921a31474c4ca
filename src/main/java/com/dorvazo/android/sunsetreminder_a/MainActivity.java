/*
 * Shows the reminder screen, which both sounds the sunset reminder and holds its settings, and
 * schedules its own next launch. onCreate wakes the screen, loads saved settings into static
 * fields and wires three spinners and a Snooze button. A plain launch plays the chosen sound; a
 * launch tagged "reboot" by BootReceiver either finishes or runs the Snooze handler at once. The
 * Snooze handler picks a location, asks Sunset for the next sunset plus offset, sets an alarm that
 * reopens this activity with its own intent, then finishes. onStop and onDestroy write the static
 * fields back to preferences.
 */
package com.dorvazo.android.sunsetreminder_a;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Date;
import java.util.List;

public class MainActivity extends Activity {
	public static final String PREFS_NAME = "MyPrefsFile";
	/**
	 * Static, so every instance in the process, including one reopened by the alarm, shares these
	 * settings with the listeners; onCreate still reloads them from preferences.
	 */
	public static boolean disabled;
	/**
	 * Volume percentage parsed from the spinner text, default 50; ToneGenerator takes it as is,
	 * MediaPlayer gets it divided by 100.
	 */
	public static int optionVolumeVal;
	/**
	 * Spinner index, stored so the volume spinner reopens on the same item; the value itself lives
	 * in optionVolumeVal.
	 */
	public static int optionVolumePos;
	public static int optionOffsetPosOld; // legacy offset position, converted to optionOffsetPosNew on load
	/**
	 * Offset spinner index, where 12 means no offset; onCreate derives optionOffsetVal from it,
	 * while mOffsetListener parses the value from the item text.
	 */
	public static int optionOffsetPosNew;
	/**
	 * Minutes added to the sunset time; negative values move the reminder before sunset.
	 */
	public static int optionOffsetVal;
	/**
	 * Last location used for a calculation, stored as float; a latitude of exactly 0 is read as
	 * "nothing saved".
	 */
	public static double locationLatitude;
	public static double locationLongitude;
	public static boolean locationKnown = false;
	public static String optionRingVal;
	public static int optionRingPos;
	/**
	 * Static so a later call, or the Snooze handler in another instance, can stop and release a
	 * track started earlier.
	 */
	public static MediaPlayer mediaPlayer;
	public static PowerManager pm;
	
	PowerManager.WakeLock wl;
	PendingIntent pendingintent;
	AlarmManager alarmmanager;
	Intent I;
	long remindertime;
	/**
	 * This activity's own launch intent, reused as the alarm target by both the Snooze handler and
	 * the Disable menu item.
	 */
	Intent intent;
	Activity activity;
	/**
	 * Menu item ids, offset from Menu.FIRST and matched in onOptionsItemSelected.
	 */
	private static final int DISABLE_ID = Menu.FIRST+1;
	private static final int DEBUG_ID = Menu.FIRST+2;
	
	@Override
	protected void onStop(){
		super.onStop();

		// We need an Editor object to make preference changes.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		// Keys here must match those read in onCreate. After onCreate's conversion
		// optionOffsetPosOld is 0, so "offsetPos" is saved as 0 and the legacy conversion does not
		// run again.
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("disabledMode", disabled);
		editor.putInt("volumeVal", optionVolumeVal);
		editor.putInt("volumePos", optionVolumePos);
		editor.putInt("offsetPos", optionOffsetPosOld);
		editor.putInt("offsetPosNew", optionOffsetPosNew);
		// SharedPreferences has no double setter, so coordinates are narrowed to float and lose
		// some precision.
		editor.putFloat("locationLatitude", (float) locationLatitude);
		editor.putFloat("locationLongitude", (float) locationLongitude);
		editor.putString("optionRingVal", optionRingVal);
		editor.putInt("optionRingPos", optionRingPos);

		// Commit the edits!
		editor.commit();	
	}
	
	
	@Override
	protected void onDestroy(){
		super.onDestroy();

		// We need an Editor object to make preference changes.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		// Repeats onStop's writes with the same keys; keep both lists in step when a setting is
		// added.
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("disabledMode", disabled);
		editor.putInt("volumeVal", optionVolumeVal);
		editor.putInt("volumePos", optionVolumePos);
		editor.putInt("offsetPos", optionOffsetPosOld);
		editor.putInt("offsetPosNew", optionOffsetPosNew);
		editor.putFloat("locationLatitude", (float) locationLatitude);
		editor.putFloat("locationLongitude", (float) locationLongitude);
		editor.putString("optionRingVal", optionRingVal);
		editor.putInt("optionRingPos", optionRingPos);

		// Commit the edits!
		editor.commit();
		
		
	}
	
	@Override 
    public void onCreate(Bundle savedInstanceState) {
		   
		// Kept in a static field; the wake lock is taken before super.onCreate so the screen is on
		// before the layout is shown.
		pm=(PowerManager) getSystemService(Context.POWER_SERVICE);
	    // Turns the screen on and keeps it bright while the reminder is showing; it is released at
	    // the end of makeSomeSound, or at once after a reboot.
	    wl=pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
	            "bbbb");
	    wl.acquire();
	    
	    super.onCreate(savedInstanceState);
        setContentView(R.layout.reminder); 
        
        // snooze listener
        Button bsnooze = (Button) findViewById(R.id.Snooze);
        bsnooze.setOnClickListener(mSnoozeListener);
      
        // restore preferences
        try{
	        // Any exception here resets only disabled to false; the other fields keep the values
	        // they already had, possibly from an earlier instance.
	        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
	        disabled = settings.getBoolean("disabledMode", false);
	        optionVolumeVal = settings.getInt("volumeVal", 50);
			optionVolumePos = settings.getInt("volumePos" , 2);
			optionOffsetPosOld = settings.getInt("offsetPos" , 0);
			// A nonzero legacy position is converted once: old 3 becomes 12 - 3 = 9, giving an
			// offset of (9 - 12) * 5 = -15 minutes, and the old value is cleared.
			if (optionOffsetPosOld != 0) {
				optionOffsetPosNew = 12 - optionOffsetPosOld;
				optionOffsetPosOld = 0;
				
				
			} else {
				optionOffsetPosNew = settings.getInt("offsetPosNew" , 12);
			}
			optionOffsetVal = (optionOffsetPosNew-12)*5; // 12 equals Offset of 0. Each spinner position equates to another 5 mins offset
			// The default 0 marks "no saved location"; the Snooze handler then falls back to
			// London.
			locationLatitude = settings.getFloat("locationLatitude" , 0);
			locationLongitude = settings.getFloat("locationLongitude" , 0);
			// The text is only restored and saved again; makeSomeSound chooses the sound by
			// optionRingPos.
			optionRingVal = settings.getString("optionRingVal", "ReliableRing");
			optionRingPos = settings.getInt("optionRingPos", 0);
        } catch (Exception e) { disabled = false; }
        Spinner spinnerVol = (Spinner) findViewById(R.id.VolumeSpinner);
	    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.VolumeSpinnerValues, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinnerVol.setAdapter(adapter);
	    spinnerVol.setSelection(optionVolumePos, false); //false -> no need to notify selection made
	    spinnerVol.setOnItemSelectedListener(mVolumeListener);
	    
	    Spinner spinnerOffset = (Spinner) findViewById(R.id.OffsetSpinner);
	    // Items are signed minute strings that mOffsetListener parses with Integer.parseInt; index
	    // 12 is the zero offset.
	    ArrayAdapter<CharSequence> adapterOffset = ArrayAdapter.createFromResource(this, R.array.OffsetSpinnerValues, android.R.layout.simple_spinner_item);
	    adapterOffset.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinnerOffset.setAdapter(adapterOffset);
	    spinnerOffset.setSelection(optionOffsetPosNew, false);
	    spinnerOffset.setOnItemSelectedListener(mOffsetListener);
	    
	    Spinner spinnerRing = (Spinner) findViewById(R.id.RingSpinner);
	    ArrayAdapter<CharSequence> adapterRing = ArrayAdapter.createFromResource(this, R.array.RingSpinnerValues, android.R.layout.simple_spinner_item);
	    adapterRing.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinnerRing.setAdapter(adapterRing);
	    spinnerRing.setSelection(optionRingPos, false);
	    spinnerRing.setOnItemSelectedListener(mRingListener);
        
        // Held so the anonymous listeners below can use this activity for toasts, intents and
        // services.
        activity=this;
        
        boolean rebooted = false;
        if (activity.getIntent()!= null && activity.getIntent().getCategories() != null && activity.getIntent().getCategories().contains("reboot")) rebooted = true; // This is how we can detect we are rebooting
      
        // AlarmManager alarms do not survive a reboot, so unless reminders are disabled the Snooze
        // handler runs to schedule the next sunset again; onClick ignores its View argument.
        if (rebooted) {
	        if (disabled) { 
	        	// just finish if we are in "disabledMode"
	        	finish();
	        	
	        } else {
	        	// pseudoclick the snooze button if not in "disabledMode"
	        	mSnoozeListener.onClick(getCurrentFocus()); 
	        }
	        // makeSomeSound is not called here, so release the wake lock acquired above
	        if (wl.isHeld()) wl.release();
        } else {
        	// if not rebooting just make some sound
        	makeSomeSound(); 
        }
        
     }
		
	@Override
	protected void onResume() {
		super.onResume();
        
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    menu.add(0, DISABLE_ID, 0, R.string.Disable).setShortcut('1', 'c');
	    menu.add(0, DEBUG_ID, 1, R.string.Debug) ; 
	    
	    return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    super.onPrepareOptionsMenu(menu);
	    return true;
		
	}
	/**
	 * Runs on a plain launch and again whenever the volume or ring spinner changes, so the new
	 * setting is heard at once. An earlier MediaPlayer track is stopped and released first.
	 */
	public void makeSomeSound(){
		
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
		switch (optionRingPos) {
			case 0:
		        // ToneGenerator takes a 0-100 volume, so the percentage goes in unscaled.
		        ToneGenerator ourtone = new ToneGenerator(AudioManager.STREAM_ALARM, optionVolumeVal);  
		        ourtone.startTone(ToneGenerator.TONE_CDMA_CALL_SIGNAL_ISDN_INTERGROUP);
		        break;
			case 1:
				// MediaPlayer.setVolume expects 0.0-1.0, so the percentage is divided by 100: 50
				// becomes 0.5.
				mediaPlayer = MediaPlayer.create(this, R.raw.lulaby);
				mediaPlayer.setVolume(optionVolumeVal/100f, optionVolumeVal/100f);
				mediaPlayer.start();		
		        break;
			case 2:
				mediaPlayer = MediaPlayer.create(this, R.raw.oldmd);
				mediaPlayer.setVolume(optionVolumeVal/100f, optionVolumeVal/100f);
				mediaPlayer.start();		
		        break;
			case 3:
				mediaPlayer = MediaPlayer.create(this, R.raw.flag);
				mediaPlayer.setVolume(optionVolumeVal/100f, optionVolumeVal/100f);
				mediaPlayer.start();		
		        break;
			case 4:
				mediaPlayer = MediaPlayer.create(this, R.raw.snight);
				mediaPlayer.setVolume(optionVolumeVal/100f, optionVolumeVal/100f);
				mediaPlayer.start();		
		        break;
			// Any position outside 0-4 plays the same tone as position 0.
			default: 
		        ToneGenerator ourtone2 = new ToneGenerator(AudioManager.STREAM_ALARM, optionVolumeVal);  
		        ourtone2.startTone(ToneGenerator.TONE_CDMA_CALL_SIGNAL_ISDN_INTERGROUP);
		        break;
				
			
		}
		
		
		
		// release the wake lock acquired in onCreate
		if (wl != null){
			if(wl.isHeld())
				wl.release();
		}

		
	}
    /**
     * Volume items are numeric text: "75" becomes optionVolumeVal 75. The index is saved for
     * restoring the spinner, and the new volume is played straight away.
     */
    public AdapterView.OnItemSelectedListener mVolumeListener = new AdapterView.OnItemSelectedListener() {
    	
    	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    		
    	  	String selected = parent.getItemAtPosition(pos).toString();
    	  	
    	  	
    	  	optionVolumeVal = Integer.parseInt(selected);
    	  	optionVolumePos = pos;//save short
    	  	Toast.makeText(activity, "Volume set to " + selected + "%", Toast.LENGTH_LONG).show();
    	    makeSomeSound();
    	    
    	}
    	public void onNothingSelected(AdapterView<?> parent) {
    	  // Do nothing.
    	} 
    
    };
    
    /**
     * The offset value comes from the item text and the wording from the index: above 12 means
     * after sunset, below 12 before, 12 zero.
     */
    public AdapterView.OnItemSelectedListener mOffsetListener = new AdapterView.OnItemSelectedListener() {
    	
    	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    		
    	  	String selected = parent.getItemAtPosition(pos).toString();
    	  	// The minus sign is stripped only for the message, so "-15" appears as 15, with BEFORE
    	  	// or AFTER taken from the position.
    	  	String selectedabs = selected.replace("-", "");
    	  	
    	  	
    	  	optionOffsetVal = Integer.parseInt(selected);
    	  	optionOffsetPosNew = pos;
    	  	
    	  	if (optionOffsetPosNew > 12 ) {
    	  		Toast.makeText(activity, "Offset= " + selectedabs + " minutes AFTER sunset ", Toast.LENGTH_LONG).show();
    	  	}
    	  	if (optionOffsetPosNew < 12 ) {
    	  		Toast.makeText(activity, "Offset= " + selectedabs + " minutes BEFORE sunset ", Toast.LENGTH_LONG).show();
    	  	}
    	  	if (optionOffsetPosNew == 12 ) {
    	  		Toast.makeText(activity, "Offset= 0 minutes", Toast.LENGTH_LONG).show();
    	  	}
    	  	
    	}
    	public void onNothingSelected(AdapterView<?> parent) {
    	  // Do nothing.
    	} 
    
    };
    
    /**
     * Stores the item text and index; the index picks the sound in makeSomeSound, which plays it
     * at once.
     */
    public AdapterView.OnItemSelectedListener mRingListener = new AdapterView.OnItemSelectedListener() {
    	
    	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    		
    	  	String selected = parent.getItemAtPosition(pos).toString();
    	  	
    	  	
    	  	optionRingVal = selected;
    	  	optionRingPos = pos;//save short
    	  	Toast.makeText(activity, "Ring set to " + selected, Toast.LENGTH_LONG).show();
    	   	makeSomeSound();
    	  	
    	}
    	public void onNothingSelected(AdapterView<?> parent) {
    	  // Do nothing.
    	} 
    
    };
    
    /**
     * Stops any playing track, re-enables reminders, finds the next sunset plus offset for the
     * best known location, sets the alarm and finishes the activity. It is used by the Snooze
     * button and by onCreate after a reboot.
     */
    View.OnClickListener mSnoozeListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		
    		if (mediaPlayer != null) {
    			mediaPlayer.stop();
    			mediaPlayer.release();
    			mediaPlayer = null;
    		}
    		
    		// Clears the Disable menu state, so snoozing or rebooting turns reminders back on.
    		disabled = false;
    		
    		// getGPS returns {0, 0} when no provider has a cached location.
    		double[] gps = getGPS();
    		
    		// Create intent to fire back to this page as an alarm
    	    intent = activity.getIntent(); //needs to be global in scope as will be used in menu "disable" option. 
    	    intent.addCategory("blank"); // if "reboot" category is added then remove it
    	    if (intent.getCategories().contains("reboot")) intent.removeCategory("reboot");
    	    // This default is replaced by the sunset time below.
    	    remindertime = System.currentTimeMillis() + 5000;
    	    
    	    // correct sun time for the offset and set reminder time
    	    Sunset s = new Sunset();
    		Date temp = new Date();
    		// getTimezoneOffset is in minutes, positive west of UTC. At UTC+2 it is -120, so now
    		// equals the current instant minus 2 hours plus 1 minute.
    		Date now = new Date(System.currentTimeMillis() + 60000 + (temp.getTimezoneOffset()*60*1000)); // 60000 - dont want to recalculate for current minute
    		Date ss = null, ss1;
    		
    		// Exactly 0,0 is what getGPS leaves when there is no fix, so it counts as unknown; a
    		// saved location is reused only when its latitude is nonzero.
    		if ((gps[0] == 0) && (gps[1]== 0)) {
    			if (locationLatitude != 0) {
    				// no gps fix yet so use previous location
    				String message = getString(R.string.LocationUnknownUsingPrevious);
    				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    				gps[0] = locationLatitude;
    				gps[1] = locationLongitude;
    				locationKnown = true;
	
    			} else {
    				String message = getString(R.string.LocationUnknownAssumingLondon);
    				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    				// no fix and none saved, so London stands in, as the message says
    				gps[0] = 51.5;
    				gps[1] = -0.12;
    				locationKnown = true;
    			}
    		} else {
    			// overwrite previous location
    			locationLatitude = gps[0];
    			locationLongitude = gps[1];
    			locationKnown = true;
    		}
		    // Every branch above sets locationKnown to true, so this block runs on each snooze.
		    if (locationKnown) {
	    		ss = s.SunSetTime(now, gps[0], gps[1]);
	    		// The offset is added to the minutes field, and Date's constructor rolls overflow
	    		// over: 18:50 with +15 becomes 19:05, and -60 moves back an hour.
	    		ss1= new Date(ss.getYear(), ss.getMonth(), ss.getDate(), ss.getHours(), ss.getMinutes() + optionOffsetVal, ss.getSeconds());
		    	// Once today's target has passed, a day is added and sunset is recalculated for
		    	// that next date, because Sunset uses the date's fields.
		    	if (now.after(ss1)) {   
		    		// move on 24 hours
		    		ss1.setTime(ss1.getTime() + 86400000);
		    		now = ss1;
		    		ss = s.SunSetTime(now, gps[0], gps[1]);
		    		ss1= new Date(ss.getYear(), ss.getMonth(), ss.getDate(), ss.getHours(), ss.getMinutes() + optionOffsetVal, ss.getSeconds());
		    		
		    	}
		    	// A second check against the plain clock plus one minute; if the target is still
		    	// not ahead, one more day is added without recalculating.
		    	Date now1 = new Date(System.currentTimeMillis() + 60000);
		    	if (now1.after(ss1)) {   
		    		// move on 24 hours
		    		ss1.setTime(ss1.getTime() + 86400000);
		    	}
		    	remindertime = ss1.getTime(); // Sunset time plus offset
	    	
	    	
	    	
	    	// set and end intent with PendingIntent
	    	pendingintent = PendingIntent.getActivity(activity, 0, intent,0);
			// RTC_WAKEUP takes wall-clock milliseconds and wakes the device. A later set with an
			// equal PendingIntent replaces this alarm, which is how Disable overrides it.
			alarmmanager=(AlarmManager) activity.getSystemService(Service.ALARM_SERVICE);
			alarmmanager.set(AlarmManager.RTC_WAKEUP,remindertime, pendingintent);
			String message = getString(R.string.NextSunsetAt) + " " + ss1.toString();
			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			
		    }
		    //finish the current activity
    	    activity.finish();
    	}
    };
  	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			// Marks reminders disabled, a flag that onStop saves and that makes a post-reboot
			// launch finish without scheduling.
			case DISABLE_ID:
				remindertime = 0;
				// The same intent that the snooze handler schedules, so this alarm replaces its reminder.
				intent = activity.getIntent().addCategory("blank");
				pendingintent = PendingIntent.getActivity(activity, 0, intent,0);
				alarmmanager=(AlarmManager) activity.getSystemService(Service.ALARM_SERVICE);
				alarmmanager.set(AlarmManager.RTC_WAKEUP,remindertime, pendingintent);
				String message = getString(R.string.SunsetReminderDisabled);
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
				disabled = true;
				
				finish();
				result = true;
				break;
			// Shows the device's current local date and time.
			case DEBUG_ID:
				Date now = new Date(System.currentTimeMillis());
				Toast.makeText(activity, now.toString(), Toast.LENGTH_LONG).show();
				result = true;
				break;
				
			default:
				result = super.onOptionsItemSelected(item);
			
		}
		return result;
	}

	/**
	 * Asks for enabled providers that meet coarse accuracy and walks them from last to first,
	 * taking the first cached fix; it never requests a new one. Returns {latitude, longitude}, or
	 * {0, 0} when no provider has a location.
	 */
	private double[] getGPS() {

    	Criteria criteria= new Criteria();
	    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
	    LocationManager lm = (LocationManager)getSystemService(LOCATION_SERVICE);
	    
	    List<String> providers = lm.getProviders(criteria, true);
	    Location l = null;
	    
	    for (int i=providers.size()-1; i>=0; i--) {
	        l = lm.getLastKnownLocation(providers.get(i));
	        if (l != null) break;
	    }

	    double[] gps = new double[2];
	    
	    if (l != null) {
		    gps[0] = l.getLatitude();
		    gps[1] = l.getLongitude();
	    }    

	    return(gps);
    	
	}

}
