package nxm.sys.lib;

import java.util.concurrent.ConcurrentLinkedQueue;

import nxm.sys.inc.MessageHandler;

/**
 *  The input queue of a command's messages.
 */
public class MessageQueue {

	/**
	 * A concurrent queue, so other threads can add while the owner polls.
	 */
	private ConcurrentLinkedQueue<Message> list = new ConcurrentLinkedQueue<Message>();
	public MessageQueue(Midas midas, Object owner){
	}

	/**
	 *  Delivers msg to a command's queue, or to a message handler; with to null it joins this queue.
	 */
	public void put(Message msg, Object to){
		// A Command with no queue falls through and, if it is a MessageHandler, is handled at
		// once.
		if (to instanceof Command && ((Command)to).queue != null){
			((Command)to).queue.list.add(msg);
		}
		else if (to instanceof MessageHandler){
			((MessageHandler)to).processMessage(msg);
		}
		else {
			list.add(msg);
		}
	}

	/** @return the next message, or null */
	public Message get(){
		return list.poll();
	}

	public void clear(){
		list.clear();
	}
}
