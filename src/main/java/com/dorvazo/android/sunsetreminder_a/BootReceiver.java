/*
 * Starts MainActivity in a new task for any broadcast this receiver gets, tagging the intent with
 * a "reboot" category that onCreate checks.
 */
package com.dorvazo.android.sunsetreminder_a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
	     
	    Intent I=new Intent(context,MainActivity.class);
	    I.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    I.addCategory("reboot");
	    context.startActivity(I);
	    
	
	}
}
