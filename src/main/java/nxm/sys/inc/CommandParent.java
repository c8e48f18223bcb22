package nxm.sys.inc;

import nxm.sys.lib.Args;
import nxm.sys.lib.Command;

/**
 *  Runs a command on its behalf, as set by Command.setCmdParent. The caller hands it in.
 */
public interface CommandParent {
	/**
	 * Each method takes the command it acts for as its first argument.
	 */
	public Args setArgs(Command cmd, Args args);
	public int runSingle(Command cmd, int state, int setState);
	public int processMessages(Command cmd, int n);
	public void runEnter(Command cmd);
	public void runExit(Command cmd);
}
