package nxm.sys.inc;

/**
 *  Marks a file that can be plotted.
 */
public interface PlotFile {
}
