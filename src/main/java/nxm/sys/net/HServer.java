/*
 * Starts an HTTP server from the JDK's com.sun.net.httpserver with two page sources: a folder tree
 * under /files/ and the context's auxes under /hfiles/. start first stores each AUX=PATH as a
 * result in the shared Midas context, then wraps every request in an HPage. It hands the request
 * to its source, turns any exception into an error page, and always closes the page.
 */
package nxm.sys.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;

/**
 *  Serves a folder tree under /files/ and the auxes under /hfiles/.
 *  <pre>
 *    java nxm.sys.net.HServer PORT DIR [AUX=PATH ...]</pre>
 */
public class HServer {

	public static void main(String[] args) throws IOException {
		if (args.length < 2){
			System.out.println("Usage: HServer PORT DIR [AUX=PATH ...]");
			return;
		}
		// Every argument after the port and the folder is taken as an AUX=PATH pair.
		String[] auxes = new String[args.length-2];
		System.arraycopy(args, 2, auxes, 0, auxes.length);
		HttpServer server = start(Integer.parseInt(args[0]), args[1], auxes);
		// The port is read back from the server, so a port of 0 prints the free port that was
		// actually chosen.
		int port = server.getAddress().getPort();
		System.out.println("HServer at http://localhost:"+port+"/files/ and http://localhost:"+port+"/hfiles/");
	}

	/**
	 *  Starts the server on port (0: a free one). Each AUX=PATH becomes result AUX.&lt;AUX&gt;, and
	 *  AUX.READ lists them.
	 */
	public static HttpServer start(int port, String dir, String... auxes) throws IOException {
		Midas M = Shell.getMidasContext();
		String read = "";
		for (String aux : auxes){
			// An argument without '=' gives i = -1, and substring(0, -1) then throws.
			int i = aux.indexOf('=');
			String name = aux.substring(0, i).toUpperCase();
			M.results.put("AUX."+name, aux.substring(i+1));
			// The names are joined with '|'. For example, DAT and TAR give "DAT|TAR".
			read += (read.length() > 0 ? "|" : "")+name;
		}
		M.results.put("AUX.READ", read);
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		for (HSource source : new HSource[]{ new HFiles("/files/", dir), new HFiles("/hfiles/", M, "*") }){
			server.createContext(source.getName(), ex -> {
				HPage page = new HPage(ex);
				URI uri = ex.getRequestURI();
				try {
					// getPath returns the decoded path, so %3C arrives as '<'. The sources and the
					// error page escape it before writing it out.
					source.handleRequest(uri.getPath()+((uri.getQuery() != null) ? "?"+uri.getQuery() : ""), page);
				} catch (Exception e){
					// ""+ turns a null message into "null". If the headers were already sent, this
					// text is added to the body that was started.
					page.writeln("<html><head><title>Error</title></head><body><h1>Error: "+StringUtil.escapeHtml(""+e.getMessage())+"</h1></body></html>");
				}
				// close also sends the headers when nothing was written yet, so every request gets
				// an answer.
				page.close();
			});
		}
		// A cached pool lets a long pipe stream run without holding up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}
}
