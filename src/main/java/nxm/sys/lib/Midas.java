package nxm.sys.lib;

import nxm.sys.inc.Macro;

/**
 *  A Midas context: the results, terminal, registry and I/O that its commands share.
 */
public class Midas {

	public Results results = new Results();
	public Terminal terminal = new Terminal();
	public Registry registry = new Registry();
	/**
	 * IO only keeps the reference; it reads results through it later.
	 */
	public IO io = new IO(this);
	/** The running macro, or null */
	public Macro macro;
	/** The default poll time in seconds */
	public double pause = 0.0125;
	/** When positive, commands report how long they took */
	public long timer;
	/** Bits that tell commands to echo their command line */
	public int verify;
	public int pipeMode;

	public void warning(String msg){
		terminal.writeln("WARNING: "+msg);
	}

	public void error(String msg){
		// Never returns; callers rely on this to skip null checks.
		throw new MidasException(msg);
	}

	public void printStackTrace(Exception e){
		printStackTrace("Error", e);
	}

	public void printStackTrace(String msg, Exception e){
		terminal.writeln(msg+": "+e);
		// The trace goes to standard output, not to the terminal.
		e.printStackTrace(System.out);
	}

	public Registry getRegistry(){
		return registry;
	}
}
