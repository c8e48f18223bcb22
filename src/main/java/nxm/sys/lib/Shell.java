/*
 * Creates one shared Midas context on first use and routes warnings, lines and a bell through its
 * terminal.
 */
package nxm.sys.lib;

/**
 *  Access to the default Midas context.
 */
public class Shell {

	private static Midas midas;

	/**
	 * Synchronized so that concurrent first calls create only one context.
	 */
	public static synchronized Midas getMidasContext(){
		if (midas == null) midas = new Midas();
		return midas;
	}

	public static void warning(String msg){
		getMidasContext().warning(msg);
	}

	public static void writeln(String str){
		getMidasContext().terminal.writeln(str);
	}

	public static void beep(){
		getMidasContext().terminal.write("\007");
	}
}
