package nxm.sys.lib;

import java.util.Locale;

/**
 *  Formats numbers for listings.
 */
public class MFormat {

	private static MFormat byteFormat = new MFormat();

	/** @return the format of byte counts */
	public static MFormat getByteFormat(){
		return byteFormat;
	}

	/** @return n in at most 4 characters: 512, 1.5K, 12K, 1.2M; blank below 0 */
	public String format(long n){
		if (n < 0) return "";
		if (n < 1000) return Long.toString(n);
		double v = n;
		int u = -1;
		// Divides until the value is under 999.5, so rounding never shows 1000. 1536 gives 1.5K,
		// and 1023999 gives 1.0M.
		do {
			v /= 1024;
			u++;
		} while (v >= 999.5);
		// Locale.US keeps the decimal point a '.'.
		return String.format(Locale.US, (v < 9.95) ? "%.1f" : "%.0f", v)+"KMGTPE".charAt(u);
	}
}
