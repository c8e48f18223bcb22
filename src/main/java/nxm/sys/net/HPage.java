package nxm.sys.net;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import com.sun.net.httpserver.HttpExchange;

import nxm.sys.lib.MidasException;

/**
 *  The answer to one web request.
 */
public class HPage {

	private HttpExchange ex;
	private OutputStream out;
	private String type = "text/html";
	/**
	 * 0 means unknown, which HttpExchange sends as chunked.
	 */
	private long length;
	private boolean closed;

	public HPage(HttpExchange ex){
		this.ex = ex;
	}

	public String getMethod(){
		return ex.getRequestMethod();
	}

	public void setContentType(String type){
		this.type = type;
	}

	/** Sets the length of the body in bytes; unset or unknown, it is sent in chunks. */
	public void setContentLength(long length){
		// A negative length becomes 0, so the body is chunked.
		this.length = Math.max(length, 0);
	}

	public void setLastModified(Date date){
		ex.getResponseHeaders().set("Last-Modified",
			DateTimeFormatter.RFC_1123_DATE_TIME.format(date.toInstant().atZone(ZoneOffset.UTC)));
	}

	/** Sends status 200 and the headers; a HEAD request gets no body. */
	public void open(){
		// Headers go out once, so type and length must be set before the first write.
		if (out != null) return;
		try {
			ex.getResponseHeaders().set("Content-Type", type);
			// -1 tells HttpExchange there is no body.
			ex.sendResponseHeaders(200, getMethod().equals("HEAD") ? -1 : length);
			out = ex.getResponseBody();
		} catch (IOException e){
			throw new MidasException("Can not answer "+ex.getRequestURI()+": "+e);
		}
	}

	public void write(String str){
		byte[] b = str.getBytes(StandardCharsets.UTF_8);
		// Text is not flushed; it goes out with a later flush or on close.
		send(b, 0, b.length, false);
	}

	public void writeln(String str){
		write(str+"\n");
	}

	/** Writes len bytes of b and sends them at once. */
	public void write(byte[] b, int off, int len){
		send(b, off, len, true);
	}

	private void send(byte[] b, int off, int len, boolean flush){
		open();
		// Body bytes for a HEAD request are dropped.
		if (getMethod().equals("HEAD")) return;
		try {
			out.write(b, off, len);
			if (flush) out.flush();
		} catch (IOException e){
			throw new MidasException("Can not answer "+ex.getRequestURI()+": "+e);
		}
	}

	public void close(){
		// Opening first sends the headers even for an empty answer.
		open();
		// A second close does nothing.
		if (!closed) ex.close();
		closed = true;
	}
}
