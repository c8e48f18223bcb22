package nxm.sys.lib;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 *  A resource found by IO.findResource. This base reads it through the JDK's URL handlers
 *  (local files, and zip or jar entries); HttpResource and RamResource are the other kinds.
 */
public abstract class IOResource {

	protected URL url;
	protected URLConnection con;

	protected IOResource(URL url){
		this.url = url;
	}

	public void open(){
		try {
			con = url.openConnection();
			// Without caching, each open sees the current content.
			con.setUseCaches(false);
			con.connect();
		} catch (IOException e){
			throw new MidasException("Can not open "+url+": "+e);
		}
	}

	public void close(){
		con = null;
	}

	/** @return the time of the last change in ms since 1970 */
	public long lastModified(){
		// Needs an open connection: call open() or getInputStream() first.
		return con.getLastModified();
	}

	/** @return the length in bytes, or -1 when unknown */
	public long getLength(){
		return con.getContentLengthLong();
	}

	public InputStream getInputStream() throws IOException {
		// Opens on first use.
		if (con == null) open();
		return con.getInputStream();
	}
}
