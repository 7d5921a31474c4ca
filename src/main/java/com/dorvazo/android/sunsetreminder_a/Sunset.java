/*
 * Computes an approximate local clock time of sunset or sunrise for a date and a latitude and
 * longitude in degrees. Each method builds a day number, then the sun's mean anomaly, true
 * longitude, right ascension and declination, and from them the hour angle. The result is turned
 * into UTC hours, shifted by the date's time-zone offset, wrapped into 0-24 and returned as a Date
 * on the same calendar day. When the hour angle is out of range, a fixed date is returned instead.
 */
package com.dorvazo.android.sunsetreminder_a;

import java.util.Date;

public class Sunset {

	 
		public Sunset() 
		{
		 
		}
		 
	/**
	 * Helpers that take or return degrees, converting through π/180 and 180/π, so the formulas
	 * below stay in degrees.
	 */
	private static double Cos(double d) { return Math.cos(0.01745329251994329509 * d); }
	private static double Atan(double d) { return 57.29577951308232286465 * Math.atan(d); }
	private static double Sin (double d) { return Math.sin(0.01745329251994329509 * d); }
	private static double Tan (double d) { return Math.tan(0.01745329251994329509 * d); }
	private static double Asin(double d) { return 57.29577951308232286465 * Math.asin(d); }
	private static double Acos(double d) { return 57.29577951308232286465 * Math.acos(d); }
	 
	
	public Date SunSetTime(Date d,double LAT,double LON) {
	
		boolean noSunset = false;
		
		// N starts at the day of the month and gains the length of each earlier month: 5 March in
		// a non-leap year gives 5 + 31 + 28 = 64.
		int N = d.getDate();
		
		boolean leapYear;
		int ty = d.getYear();
		int tm = d.getMonth();
		
		// getYear counts from 1900, which is divisible by 4, so ty % 4 equals the calendar year %
		// 4.
		if (ty%4 == 0) {
			leapYear = true;
		} else {
			leapYear = false;
		}
		if (tm > 0) N+=31;
		if (tm > 1) {
			if (leapYear) {
			N+=29;
			} else {
			N+=28;	
			}
		}
		if (tm > 2) N+=31;
		if (tm > 3) N+=30;
		if (tm > 4) N+=31;
		if (tm > 5) N+=30;
		if (tm > 6) N+=31;
		if (tm > 7) N+=31;
		if (tm > 8) N+=30;
		if (tm > 9) N+=31;
		if (tm > 10) N+=30;
		// 31 December of a leap year would give 366, which is capped at 365.
		if (N > 365) N = 365;

		
		double lngHour = LON / 15.0;
		// LON / 15 turns degrees of longitude into hours; tApprox is the day number plus a
		// fraction centred on 18:00.
		double tApprox = N +  ((18.00 - lngHour) / 24.0);
		double M = (0.9856 * tApprox) - 3.289;
		double L = M + (1.916 * Sin(M)) + (0.020 * Sin(2 * M)) + 282.634;
		// The longitude is wrapped into 0-360 degrees before the quadrant steps below.
		if (L > 360.0) {while (L > 360.0) {L -= 360.0;}}
		if (L < 0.0) {while (L < 0.0) {L += 360.0;}}
		
		double RA = Atan(0.91764 * Tan(L));
		if (RA > 360.0) { while (RA > 360.0) {RA -= 360.0;}}
		if (RA < 0.0) {while (RA < 0.0) {RA += 360.0;}}
		
		// Atan returns between -90 and 90 degrees; adding the quadrant difference moves RA into
		// the same 90-degree quadrant as L, and dividing by 15 turns it into hours.
		double Lquadrant  = (Math.floor( L/90.0)) * 90.0;
		double RAquadrant = (Math.floor(RA/90.0)) * 90.0;
		
		RA = RA + (Lquadrant - RAquadrant);
		RA = RA / 15.0;
		double sinDec = 0.39782 * Sin(L);
		
		double cosDec = Cos(Asin(sinDec));
		
		// Outside [-1, 1] there is no hour angle that day, so noSunset is set and H stays 0.
		double cosH = (Cos(90.83333) - (sinDec * Sin (LAT))) / (cosDec * Cos(LAT));
		double H=0;
		// calculate H
		if (cosH > 1.0) { noSunset = true; }
		if (cosH < -1.0) { noSunset = true; }
		if (!noSunset) {
			H = Acos(cosH);
			// For sunset the hour angle is used directly, converted to hours; SunRiseTime uses 360
			// minus it.
			H /= 15.0;
		}
		
		H+=RA; //calculate Ts
		H=H-(0.06571 * tApprox)-6.622;//calculate UT   
		// After subtracting longitude hours, H is in UT. The next step adds the zone: at UTC+2
		// getTimezoneOffset is -120, so H gains 2 hours.
		H -=lngHour;
		//calculate local mean time of sunset
        
		// now adjust by timezone
        H -= d.getTimezoneOffset() / 60.0;
        
        //adjust to range 0-24
        while (H < 0)     {H +=24;}
        while (H > (24))  {H -=24;}
        
		// Truncation splits the hours: H = 19.75 gives hour 19 and minutes 45, and seconds are
		// dropped.
		int hour = (int) H;
		double mmin = (H-hour) * 60;
		int minutes = (int) mmin;
		
		Date ll;
		if (noSunset){
			// Date's year counts from 1900 and its month from 0, so this is 1 February 1901,
			// 01:01:01.
			ll = new Date(1, 1, 1, 1, 1, 1);
		} else {
			ll = new Date(d.getYear(), d.getMonth(), d.getDate(), hour, minutes, 0);
		}
		
		return (ll);

	}
	
	/**
	 * Follows the same steps as SunSetTime, but centred on 06:00 and with the hour angle taken as
	 * 360 minus acos, which places the result before noon.
	 */
	public Date SunRiseTime(Date d,double LAT,double LON) {
		
		boolean noSunrise = false;
		int N;
		
		// This day-of-year estimate assumes 30-day months, unlike the table used in SunSetTime.
		N = d.getDate() + (d.getMonth() * 30); 
							
		
	
		double tApprox = N +  ((6.00 - LON / 15) / 24.0);
		double M = (0.9856 * tApprox) - 3.289;
		double L = M + (1.916 * Sin(M)) + (0.020 * Sin(2 * M)) + 282.634;
		if (L > 360.0) {while (L > 360.0) {L -= 360.0;}}
		if (L < 0.0) {while (L < 0.0) {L += 360.0;}}
		
		double RA = Atan(0.91764 * Tan(L));
		if (RA > 360.0) {while (RA > 360.0) {RA -= 360.0;}}
		if (RA < 0.0) {while (RA < 0.0) {RA += 360.0;}}
		
		
		
		double Lquadrant  = (Math.floor( L/90.0)) * 90.0;
		double RAquadrant = (Math.floor(RA/90.0)) * 90.0;
		
		RA = RA + (Lquadrant - RAquadrant);
		RA = RA / 15.0;
		double sinDec = 0.39782 * Sin(L);
		double cosDec = Cos(Asin(sinDec));
		
		double cosH = (Cos(90.83333) - (sinDec * Sin (LAT))) / (cosDec * Cos(LAT));
		
		double H=0;
		
		// calculate H
		if (cosH > 1.0) noSunrise = true;
		if (cosH < -1.0) noSunrise = true;
		if (!noSunrise) {
			H = Acos(cosH); 		  //degrees
			// For example, acos of 100 degrees gives (360 - 100) / 15 ≈ 17.33 hours before RA and
			// the UT correction are applied.
			H = (360.0 - H) / 15.0;
		
		}
		
		H+=RA; //calculate Ts
		H=H-(0.06571 * tApprox)-6.622;//calculate UT   
		H -=LON / 15.0;
		// now adjust by timezone, as in SunSetTime
		H -= d.getTimezoneOffset() / 60.0;
		
        //adjust to range 0-24
        while (H < 0)     {H +=24;}
        while (H > (24))  {H -=24;}
        
        
		int hour = (int) H;
		double mmin = (H-hour) * 60;
		int minutes = (int) mmin;

		
		
		Date ll;
		if (noSunrise) {
			ll = new Date(1,1,1,1,1,1);	
		} else {	
			ll = new Date(d.getYear(), d.getMonth(), d.getDate(), hour, minutes, 0);
		}
		
		return (ll);


	}
	
}
