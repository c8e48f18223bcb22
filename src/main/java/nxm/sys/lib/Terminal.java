package nxm.sys.lib;

/**
 *  The terminal of a Midas context: standard output, and the interrupt flag.
 */
public class Terminal {

	/**
	 * Volatile because one thread sets the flag while another polls it.
	 */
	private volatile int interrupt;

	public void write(String str){
		System.out.print(str);
		// Flushed so text without a newline shows at once.
		System.out.flush();
	}

	public void writeln(String str){
		System.out.println(str);
	}

	public int getInterrupt(){
		return interrupt;
	}

	public void setInterrupt(int interrupt){
		this.interrupt = interrupt;
	}
}
