package nxm.sys.lib;

import java.net.URL;

/**
 *  A resource on a web server (http:).
 */
public class HttpResource extends IOResource {

	/**
	 * Adds nothing to IOResource, so it reads through the URL connection.
	 */
	public HttpResource(URL url){
		super(url);
	}
}
