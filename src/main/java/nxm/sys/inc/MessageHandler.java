package nxm.sys.inc;

import nxm.sys.lib.Message;

/**
 *  An object that receives messages.
 */
public interface MessageHandler {
	/** @return -1 if the message is ignored */
	public int processMessage(Message msg);
}
