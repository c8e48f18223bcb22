package nxm.sys.inc;

/**
 *  Marks a public member that is meant for use inside this framework only.
 */
public @interface InternalUseOnly {
}
