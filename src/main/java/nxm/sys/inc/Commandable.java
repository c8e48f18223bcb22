package nxm.sys.inc;

/**
 *  Marks a class that runs as a command.
 */
public interface Commandable {
}
