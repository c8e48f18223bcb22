package nxm.sys.lib;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 *  A time in seconds since 1970.
 */
public class Time {

	private double sec;

	/** @return the current time in seconds */
	public static double current(){
		return 0.001*System.currentTimeMillis();
	}

	public static void sleep(double seconds){
		try {
			// Seconds to milliseconds, truncated: 0.0015 s sleeps 1 ms.
			Thread.sleep((long)(1000*seconds));
		} catch (InterruptedException e){
			// Keeps the interrupt flag set for the caller; the sleep just ends early.
			Thread.currentThread().interrupt();
		}
	}

	public void fromJ1970(double seconds){
		sec = seconds;
	}

	/**
	 *  Formats the time; "VAX" gives 12-DEC-2026 15:18:37, with n decimals on the seconds.
	 */
	public String toString(String form, int n){
		// Whole seconds only, in the default time zone; the fraction is added below.
		String str = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.US).format(new Date((long)Math.floor(sec)*1000L));
		// substring(1) drops the leading 0, so 0.250 appends as .250 after the seconds.
		if (n > 0) str += String.format(Locale.US, "%."+n+"f", sec-Math.floor(sec)).substring(1);
		return str.toUpperCase();
	}
}
