/*
 * A plain holder for a message's name, id, data, target and sender.
 */
package nxm.sys.lib;

/**
 *  A message passed between commands and message handlers.
 */
public class Message {

	public String name;
	public int id;
	public Object data;
	public Object to;
	public Object from;

	/**
	 * Leaves to and from null.
	 */
	public Message(String name, int id, Object data){
		this(name, id, data, null, null);
	}

	public Message(String name, int id, Object data, Object to, Object from){
		this.name = name;
		this.id = id;
		this.data = data;
		this.to = to;
		this.from = from;
	}
}
