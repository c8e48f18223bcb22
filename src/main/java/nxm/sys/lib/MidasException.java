package nxm.sys.lib;

/**
 *  The exception raised by Midas errors.
 */
public class MidasException extends RuntimeException {

	/**
	 * Unchecked, so it passes through methods that declare nothing.
	 */
	private static final long serialVersionUID = 1L;

	public MidasException(String msg){
		super(msg);
	}
}
