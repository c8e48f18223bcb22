package nxm.sys.lib;

/**
 *  String helpers.
 */
public class StringUtil {

	public static boolean isNull(String s){
		return (s == null);
	}

	/** Pads s with blanks on the right to n characters. */
	public static String padRight(String s, int n){
		// A longer string is returned unchanged, never cut.
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < n) sb.append(' ');
		return sb.toString();
	}

	/** Pads s with blanks on the left to n characters. */
	public static String padLeft(String s, int n){
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < n) sb.insert(0, ' ');
		return sb.toString();
	}

	/** Replaces the characters that have a meaning in HTML (&amp; &lt; &gt; ' ") by their entities. */
	public static String escapeHtml(String s){
		// & goes first; otherwise the & of the entities added after it would be escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
			.replace("'", "&#39;").replace("\"", "&quot;");
	}
}
