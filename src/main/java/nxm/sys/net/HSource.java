package nxm.sys.net;

/**
 *  A source of web pages, served under its name (a path such as /files/).
 */
public abstract class HSource {

	/**
	 * Set by subclasses; HServer uses it as the context path.
	 */
	protected String name;

	public String getName(){
		return name;
	}

	/** Writes the answer to a request for uri (its path, and '?' and the query if any) to page. */
	public abstract void handleRequest(String uri, HPage page);
}
