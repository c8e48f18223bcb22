package nxm.sys.inc;

import nxm.sys.lib.Command;

/**
 *  The running macro, as found in Midas.macro. Whoever runs a macro hands it in.
 */
public interface Macro extends MessageHandler {
	public boolean isTxt();
	public void prepTxtCommand(Command cmd);
	public void setPipeMode(int mode);
}
