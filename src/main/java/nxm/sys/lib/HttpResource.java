package nxm.sys.lib;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 *  A resource on a web server (http:).
 */
public class HttpResource extends IOResource {

	public HttpResource(URL url){
		super(url);
	}

	/** A page sent without its length is counted as it is read. */
	public long getLength(){
		long n = super.getLength();
		if (n >= 0) return n;
		try (InputStream in = getInputStream()){
			return in.transferTo(java.io.OutputStream.nullOutputStream());
		} catch (IOException e){
			return -1;
		}
	}
}
