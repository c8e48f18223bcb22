/*
 * Sends the file named by a BaseFile as the body of one web answer. handle opens the file's
 * resource and sets the type and date headers. For a GET it then either rewrites ^NAME tokens in
 * text files or copies the bytes with their length. handlePipe streams a ram pipe without a
 * length, and a missing or unreadable resource gives a File Not Found page.
 */
package nxm.sys.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nxm.sys.lib.BaseFile;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.IOResource;
import nxm.sys.lib.StringUtil;

/**
 *  Sends files to web pages.
 */
public class HFile {

	/**
	 *  Sends the bytes of a file. With subs, each ^NAME in a text file is replaced by the result
	 *  NAME of the file's context (unknown names stay).
	 */
	public static void handle(BaseFile bf, HPage page, boolean subs){
		IOResource r = null;
		try {
			// Any RuntimeException while finding or opening the resource is treated the same as a
			// missing resource.
			r = bf.M.io.findResource(bf.name, -1);
			if (r != null) r.open();
		} catch (RuntimeException e){
			r = null;
		}
		if (r == null){
			notFound(page, bf.name);
			return;
		}
		// The type is guessed from the name alone, and a null guess also turns off substitution
		// further down.
		String type = URLConnection.guessContentTypeFromName(bf.name);
		page.setContentType((type != null) ? type : "application/octet-stream");
		page.setLastModified(new Date(r.lastModified()));
		if (page.getMethod().equals("HEAD")) return;
		try (InputStream in = r.getInputStream()){
			if (subs && type != null && type.startsWith("text/")){
				// The whole file is read into memory as UTF-8. The token stops at the first
				// character that is not a letter, digit, '_' or '.', so "^AUX.READ," yields
				// AUX.READ.
				Matcher m = Pattern.compile("\\^([A-Za-z0-9_.]+)").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				StringBuffer sb = new StringBuffer();
				while (m.find()){
					String value = bf.M.results.getString(m.group(1));
					// quoteReplacement keeps '$' and '\' in a result literal. An unknown name puts
					// back the matched "^NAME" text unchanged.
					m.appendReplacement(sb, Matcher.quoteReplacement((value != null) ? value : m.group()));
				}
				// No content length is set here because substitution changes the size, so HPage
				// sends the body in chunks.
				page.write(m.appendTail(sb).toString());
			}
			else {
				page.setContentLength(r.getLength());
				copy(in, page);
			}
		} catch (IOException e){
			notFound(page, bf.name);
		}
		r.close();
	}

	/** Sends the bytes of a ram pipe as they arrive, until its writer closes it. */
	public static void handlePipe(DataFile df, HPage page){
		IOResource r = df.M.io.findResource(df.name, -1);
		if (r == null){
			notFound(page, df.name);
			return;
		}
		page.setContentType("application/octet-stream");
		if (page.getMethod().equals("HEAD")) return;
		try (InputStream in = r.getInputStream()){
			copy(in, page);
		} catch (IOException e){
			notFound(page, df.name);
		}
	}

	/**
	 * Each block is passed to HPage.write(byte[]), which flushes, so a pipe reader sees the data
	 * as soon as it is read. The loop ends when read returns 0 or -1.
	 */
	private static void copy(InputStream in, HPage page) throws IOException {
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b, 0, b.length)) > 0; ) page.write(b, 0, n);
	}

	private static void notFound(HPage page, String name){
		page.open();
		page.writeln("<html>");
		page.writeln("<head><title>File Not Found</title></head>");
		page.writeln("<body>");
		// Only the part after the last '/' is shown, and it is escaped. For example,
		// "DAT/nosuch.txt" shows as "nosuch.txt".
		page.writeln("  <h1>File Not Found: "+StringUtil.escapeHtml(name.substring(name.lastIndexOf('/')+1))+"</h1>");
		page.writeln("</body>");
		page.writeln("</html>");
		page.close();
	}
}
