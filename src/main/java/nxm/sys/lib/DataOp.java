package nxm.sys.lib;

/**
 *  Data operations of a command (none are used here).
 */
public class DataOp {
}
