/*
 * Serves browsable HTML views of files, either from a local directory tree (the directory
 * constructor) or from MIDAS aux areas (the Midas constructor, which leaves dirpath null).
 * handleRequest strips the source name from the URI, splits off any query, then either maps the
 * path under dirpath or dispatches to the frameset, aux list, file list or file data page, or else
 * translates a leading aux name to its path. Directories and archive or web paths produce an HTML
 * index; other paths go to HFile.handle, or to HFile.handlePipe for "ram:_" names. Each page
 * writer checks for HEAD before it writes a body, then writes through page.open, writeln and
 * close.
 */
package nxm.sys.net;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.zip.ZipEntry;

import nxm.sys.inc.PacketHandler;
import nxm.sys.inc.PlotFile;
import nxm.sys.lib.BaseFile;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileName;
import nxm.sys.lib.HttpResource;
import nxm.sys.lib.IOResource;
import nxm.sys.lib.MFormat;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;
import nxm.sys.lib.TarFile;
import nxm.sys.lib.Time;
import nxm.sys.lib.ZipFile;

//--------------------------------------------------------------------------------
//
// H       H  F F F F F  I  L          E E E E E  S S S S S
// H       H  F          I  L          E          S
// H H H H H  F F F F    I  L          E E E E    S S S S S
// H       H  F          I  L          E                  S
// H       H  F          I  L L L L L  E E E E E  S S S S S
//
//---- h pages -----------------------------------------------------------------

public class  HFiles
extends HSource{
	//dirpath == null means use MIDAS list to translate names
	//          else assume files are in a local directory tree

    private String dirpath;
    /**
     * Midas context for aux lookups, I/O resources and file objects; the directory constructor
     * never assigns it, so it is null in that mode.
     */
    private Midas M;
    /**
     * Names split on '|', walked by auxesPage; it is shared across requests, so every walk starts
     * with reset().
     */
    private Parser auxes;
    /**
     * Construction time, sent as Last-Modified for the frameset and dummy pages because their
     * content is fixed.
     */
    private Date startDate;

    /**
     * Static, so one setting covers every instance; when true the constructor and handleRequest
     * log through Shell.writeln.
     */
    private static boolean debug = false;

    /**
     * Both strings get a trailing slash so that uri.substring(name.length()) yields a relative
     * path and dirpath + path joins cleanly, e.g. "files" and "/data" become "files/" and
     * "/data/".
     */
    public HFiles(String name, String dirpath){
	if (!name.endsWith("/")) name += '/';
	if (!dirpath.endsWith("/")) dirpath += '/';
	this.name = name;
	this.dirpath = dirpath;
	startDate = new Date();
	if(debug) Shell.writeln(
	    "HFiles() name=" + name +
	    " dirpath=" + dirpath +
	    " startDate=" + startDate);
    }

    /**
     * A null, empty or "*" aux list falls back to the AUX.READ result string.
     */
    public HFiles(String name, Midas midas, String auxesList){
	if (!name.endsWith("/")) name += '/';
	this.name = name;
	M = midas;
	startDate = new Date();
	if (auxesList == null || auxesList.length() == 0 ||
	    auxesList.equals("*")) auxesList = M.results.
	    getString("AUX.READ");
	auxes = new Parser(auxesList, '|');
    }

    public static void setDebug (boolean f) {
	debug = f;
    }

    public static boolean isDebug () {
	return debug;
    }

    public void handleRequest(String uri, HPage page){
	// Assumes uri begins with the source name; e.g. name "files/" and uri "files/raw/a.tmp?Subs"
	// give "raw/a.tmp?Subs".
	String filePath = uri.substring(getName().length()), query = null;
	File file = null;
	if(debug) Shell.writeln(
	    "HFiles.handleRequest() " +
	    page.getMethod() +
	    " uri=" + uri +
	    " path=" + filePath);
	int iqp = filePath.indexOf('?');
	// Only a '?' after position 0 starts a query; "raw/a.tmp?Subs" gives query "Subs" and path
	// "raw/a.tmp".
	if(iqp > 0){
	    query = filePath.substring (iqp + 1);
	    filePath = filePath.substring (0, iqp);
	}

	// Locate the request -
	//
	// If dirpath != null map the path into the local directory tree
	// if filePath is '' return the frames page
	// if filePath starts with auxesPage.html return the aux list
	// if filePath starts with filesPage.html return the file list
	// if filePath starts with fdataPage.html return the file data page
	// otherwise translate the leading aux name to its path
	//

	if(dirpath != null){
	    // A bare or slash-ending path asks for the directory's index.html.
	    if(filePath.equals("") || filePath.endsWith("/"))
		filePath += "index.html";
	    filePath = dirpath + filePath;
	    // A path that normalizes outside dirpath, such as one using "../" segments, gets the
	    // empty-list "File Not Found" page instead of being served.
	    if(!isUnderDirpath(filePath)){
		if(!page.getMethod().equals("HEAD"))
		    writeIndexPage(page, new ArrayList<String>(), uri);
		return;
	    }
	    File ffile = new File (filePath);
	    // A missing target falls back to its parent directory, so a directory without index.html
	    // is listed rather than reported missing.
	    if(!ffile.exists())
		file = ffile.getParentFile();
	} else if(filePath.equals("")){
	    framesPage(page);
	    return;
	}else if(filePath.startsWith("auxesPage.html")){
	    auxesPage(page);
	    return;
	}else if(filePath.startsWith("filesPage.html")){
	    if(query == null)dummyPage(page);
	    else filesPage(page, query);
	    return;
	}else if(filePath.startsWith("fdataPage.html")){
	    if(query == null)dummyPage(page);
	    else fdataPage(page, query);
	    return;
	}else{
	    // The text before the first slash is the aux name, upper-cased; e.g. "raw/sub/a.tmp"
	    // becomes getAuxPath("RAW") + "sub/a.tmp". With no slash, islash is -1 and the whole path
	    // is used as-is.
	    int islash = filePath.indexOf('/');
	    String aux, str = filePath.substring(islash+1);
	    if(islash > 0){
		aux = filePath.substring(0, islash).toUpperCase();
		filePath = M.io.getAuxPath(aux) + str;
		// Aux "*" means the remainder is already a full path.
		if (aux.equals("*"))
		    filePath = str;
		else if (!Paths.get(filePath).normalize().startsWith(
		    Paths.get(M.io.getAuxPath(aux)).normalize())){
		    if(!page.getMethod().equals("HEAD"))
			writeIndexPage(page, new ArrayList<String>(), uri);
		    return;
		}
	    } else filePath = str;
	    // A trailing slash marks a directory request and routes it to an index page below.
	    if (filePath.endsWith("/"))
		file = new File(filePath);    
	}

	// If file is a directory dispatch to index page
	//else call the handle method in HFile to write to the page
	//based on the file type.

	if(file != null){
	    // The scheme is the text through the first colon, lower-cased; with no colon indexOf gives
	    // -1, so the type is "". E.g. "zip:/d/x.zip!/sub/" gives "zip:".
	    String type = filePath.substring(0,
		filePath.indexOf(':')+1).toLowerCase();
	    if (type.equals("jar:") || type.equals("tar:") ||
		type.equals("zip:"))
		containerIndexPage(page, filePath, uri);
	    else if (type.equals("http:"))
		webIndexPage (page, filePath, uri);
	    else indexPage(page, file, uri);
	}else if(filePath.startsWith("ram:_")){
	    // The name is cut at its first dot, e.g. "ram:_pipe.tmp" becomes "ram:_pipe", before being
	    // opened as a pipe.
	    int idot = filePath.indexOf('.');
	    if(idot > 0) filePath = filePath.substring(0, idot);    
	    HFile.handlePipe (new DataFile(M, filePath),
		page);
	}else{
	    if (filePath.startsWith("ram:")){
		int idot = filePath.indexOf('.');
		if(idot > 0) filePath = filePath.substring(0, idot);    
	    }
	    // A query of exactly "Subs" sets the third argument to true.
	    HFile.handle(new BaseFile(M, filePath), page,
		query != null && query.equals("Subs"));
	}
    }

    //--------------------------------------------------------------------
    //---- method containerIndexPage -------------------------------------
    //--------------------------------------------------------------------

    private void containerIndexPage (HPage page, String cstr,
	String uri) {
	if(page.getMethod().equals("HEAD")) return;
	ArrayList<String> lst = new ArrayList<String>();
	boolean isTar;
	String type, base, subDir;
	// Splits cstr at the first '!' into scheme, archive path and inner directory; e.g.
	// "tar:/d/x.tar!/a/b/" gives "tar:", "/d/x.tar" and, after leading slashes are stripped,
	// "a/b/". Jar and zip both use ZipFile.
	type = cstr.substring (0, cstr.indexOf(':')+1).toLowerCase();
	int ibang = cstr.indexOf('!');
	if(ibang > 0) base = cstr.substring(type.length(), ibang);
	else base = cstr.substring(type.length());
	isTar = type.equals("tar:");
	subDir = (ibang > 0) ? cstr.substring(ibang + 1) : "";
	if(subDir == null) subDir = "";
	while(subDir.length() > 0 && subDir.charAt(0) == '/')
	    subDir = subDir.substring(1);
	BaseFile bf;
	if(isTar) bf = new TarFile(M, base);
	else bf = new ZipFile(M, base);
	// The entries are read and the archive closed before any formatting.
	bf.open();
	Object[] entries = bf.getEntries();
	bf.close();

	if(entries != null){
	    ZipEntry zipe;
	    TarFile.TarEntry tare;
	    Date date = new Date();
	    SimpleDateFormat fmt = new SimpleDateFormat(
		"dd-MMM-yyyy HH:mm");
	    String name, size="", strg;
	    MFormat bFmt = MFormat.getByteFormat();

	    // Each direct child becomes a link padded to 30 columns, a date and a byte size; entries
	    // of other classes and names scrubbed to "" are skipped.
	    for (int i=0; i < entries.length; i++){
		if(entries[i] instanceof ZipEntry){
		    zipe = (ZipEntry)entries[i];
		    name = scrubEntryName(zipe.getName(), subDir);
		    if (name.equals("")) continue;
		    size = bFmt.format(zipe.getSize());
		    date.setTime(zipe.getTime());
		}else if (entries[i] instanceof TarFile.TarEntry){
		    tare = (TarFile.TarEntry)entries[i];
		    name = scrubEntryName(tare.getName(), subDir);
		    if (name.equals("")) continue;
		    size = bFmt.format(tare.getSize());
		    // Tar times are seconds since 1970; multiplying by 1000L gives Date milliseconds.
		    date.setTime(tare.getTime1970()*1000L);
		} else continue;
		strg = "<a href='" + name +
		    "'>" + name + "</a>" +
		    StringUtil.padRight("", 30-name.length()) +
		    " " + fmt.format(date) +
		    StringUtil.padLeft(size, 4);
		lst.add(strg);
	    }
	}
	writeIndexPage (page, lst, uri);
    }

    /**
     * Lists an http: directory through M.io, opening each named resource to read its modification
     * time and length before closing it.
     */
    private void webIndexPage (HPage page, String path, String uri){
	if(page.getMethod().equals("HEAD")) return;

	ArrayList<String> lst = new ArrayList<String>();
	String str;
	String[] names = M.io.listFiles (path, null);
	HttpResource hr = (HttpResource)M.io.findResource (path, -1);

	if (names != null && hr != null){
	    MFormat bFmt = MFormat.getByteFormat();
	    Date date = new Date();
	    SimpleDateFormat fmt =
		new SimpleDateFormat("dd-MMM-yyyy HH:mm");
	    IOResource r;

	    for (int i=0; i < names.length; i++){
		r = M.io.findResource (path + names[i], -1);
		// Names that resolve to no resource are left out of the listing.
		if(r == null) continue;
		r.open();
		date.setTime(r.lastModified());
		str = bFmt.format (r.getLength());
		lst.add("<a href='" + names[i] +
		    "'>" + names[i] + "</a>" +
		    StringUtil.padRight("", 30-names[i].length()) +
		    " " + fmt.format(date) +
		    StringUtil.padLeft(str, 4));
		r.close();
	    }
	}
	writeIndexPage (page, lst, uri);
    }

    /**
     * Both paths are made absolute and normalized before Path.startsWith, which compares whole
     * name elements, so "/data2/x" is not under "/data/". A string that is not a valid path counts
     * as outside.
     */
    private boolean isUnderDirpath (String path){
	try{
	    Path base = Paths.get(dirpath).toAbsolutePath().normalize();
	    Path target = Paths.get(path).toAbsolutePath().normalize();
	    return target.startsWith(base);
	}catch(InvalidPathException e){
	    return false;
	}
    }

    /**
     * Keeps only direct children of subDir, relative to it. With subDir "a/": "a/b.txt" gives
     * "b.txt", "a/c/" gives "c/", and "a/c/d.txt", "a/" and "x/y" all give "", which callers skip.
     */
    private String scrubEntryName (String ename, String subDir){
	if(ename.startsWith(subDir)){
	    ename = ename.substring(subDir.length());
	    if(ename.length() == 0 || ename.equals("")) return "";
	    if(ename.indexOf('/') != -1 &&
		ename.indexOf('/') != ename.length()-1)
		return "";
	} else return "";
	return ename;
    }

    private void writeIndexPage (HPage page,
	ArrayList<String> lst, String uri) {
	// The escaped uri goes into both the title and the heading; an empty list yields the "File Not
	// Found" page.
	uri = StringUtil.escapeHtml(uri);
	if (lst.size() == 0){
	    page.open();
	    page.writeln("<html>");
	    page.writeln("<head><title>File Not Found</title></head>");
	    page.writeln("<body>");
	    page.writeln("  <h1>File Not Found: " +
		uri + "</h1>");
	    page.writeln("</body>");
	    page.close();
	    return;
	}
	// Every line starts with the same "<a href='" text, so the string sort orders entries by name.
	Collections.sort(lst);
	page.open();
	page.writeln("<html>");
	page.writeln("<head><title>Index of " + uri + "</title></head>");
	page.writeln("<body>");
	page.writeln("  <h1>Index of " + uri + "</h1>");
	page.writeln("  <pre>");
	int id;
	for(id=0; id < lst.size(); id++)
	    page.writeln(lst.get(id));
	page.writeln("  </pre>");
	page.writeln("</body>");
	page.close();
    }

    //--------------------------------------------------------------------
    //---- Method -- Frames Page -----------------------------------------
    //--------------------------------------------------------------------

    public void framesPage(HPage page){
	// Set before the HEAD check so HEAD responses still carry the date.
	page.setLastModified(startDate);
	if(page.getMethod().equals("HEAD")) return;
	page.open();
	page.writeln("<html>");
	page.writeln("<head>");
	page.writeln("<title>HFiles Frame</title>");
	page.writeln("</head>");
	// Left column holds the aux and file list frames, right column the data frame; links elsewhere
	// target these frames by name.
	page.writeln("<frameset cols='25%,75%'>");
	page.writeln("<frameset rows='30%,70%'>");	
	page.writeln("<frame src='auxesPage.html' name='auxesFrame'>");
	page.writeln("<frame src='filesPage.html' name='filesFrame'>");
	page.writeln("</frameset>");	
	page.writeln("<frame src='fdataPage.html' name='fdataFrame'>");
	page.writeln("</frameset>");	
	page.writeln("</html>");
	page.close();
    }

    public void auxesPage(HPage page){
	if(page.getMethod().equals("HEAD")) return;
	page.open();
	page.writeln("<html>");
	page.writeln("<head><title>HFiles Aux List</title></head>");
	page.writeln("<body>");
	page.writeln("<center><h3>Midas Aux List</h3></center>");
	page.writeln("<table border='0' width='100%'>");	

	String aux, path;
	auxes.reset();
	while(auxes.more()){
	    aux = auxes.next();
	    path = M.io.getAuxPath(aux);
	    // The "Aux" prefix in the query is what filesPage strips with substring(3).
	    page.writeln("<tr><td nowrap>" +
		"<a href='filesPage.html?Aux" +
		aux + "' target='filesFrame'>" + aux + "</a>" +
		"</td>");
	    page.writeln("<td nowrap>" + path + "</td></tr>");
	}

	page.writeln("</table>");
	page.writeln("</body>");
	page.writeln("</html>");
	page.close();
    }

    //--------------------------------------------------------------------
    //---- Method -- filesPage -----------------------------------------
    //--------------------------------------------------------------------

    public void filesPage(HPage page, String query){
	if(page.getMethod().equals("HEAD")) return;
	// Drops the three-character "Aux" prefix, e.g. "AuxRAW" gives "RAW".
	String aux = query.substring(3), path, fn;
	String[] namelist;
	int i, n;

	path = M.io.getAuxPath(aux);
	// Escaped only after getAuxPath, so the lookup uses the raw name.
	aux = StringUtil.escapeHtml(aux);
	namelist = M.io.listFiles(path, "*", "*");
	// A null listing produces a page with no entries.
	n = (namelist != null) ? namelist.length : 0;

	page.open();
	page.writeln("<html>");
	page.writeln("<head><title>HFiles Aux File List</title></head>");
	page.writeln("<body>");
	page.writeln("<center><b>Aux = " + aux + "</b></center><br>");
	page.writeln("<table border='0' width='100%'><tr><td nowrap>");

	for(i=0; i < n; i++){
	    fn = namelist[i];
	    // Each link hands "aux/file&Text" to fdataPage in the data frame.
	    page.writeln("<a href='fdataPage.html?" +
		aux + "/" + fn +
		"&Text' target='fdataFrame'>" + fn + "</a><br>");
	}

	page.writeln("</td></tr></table>");
	page.close();
    }

    //--------------------------------------------------------------------
    //---- Method -- Index Page ------------------------------------------
    //--------------------------------------------------------------------

    private void indexPage(HPage page, File file, String uri){
	if(page.getMethod().equals("HEAD")) return;
	uri = StringUtil.escapeHtml(uri);
	if(file.isDirectory()){
	    // listFiles returns null on an I/O error; an empty array keeps the loop from failing.
	    File[] files = file.listFiles();
	    if(files == null) files = new File[0];
	    MFormat bFmt = MFormat.getByteFormat();
	    Time time = new Time();
	    page.open();
	    page.writeln("<html>");
	    page.writeln("<head><title>Index of " +
		uri + "</title></head>");
	    page.writeln("<body>");
	    page.writeln("  <h1>Index of " + uri + "</h1>");
	    page.writeln("  <pre>");
	    int i;
	    for(i=0; i < files.length; i++){
		// lastModified is in milliseconds; dividing by 1000d gives the seconds fromJ1970 takes.
		time.fromJ1970(files[i].lastModified()/1000d);
		String name = files[i].getName();
		String size = bFmt.format(files[i].length());
		String date = time.toString("VAX", 0);
		// Keeps the escaped uri through its last slash, e.g. "files/data/" plus "a.tmp" gives
		// "files/data/a.tmp".
		String href = uri.substring(0, uri.lastIndexOf('/')+1) + name;

		if(files[i].isDirectory()){
		    name += '/';
		    href += '/';
		}

		// Hidden files are left out of the listing.
		if(!files[i].isHidden())
		    page.writeln("<a href='" + href +
			"'>" + name + "</a>" +
			StringUtil.padRight("", 30-name.length()) +
			" " + date + " " +
			StringUtil.padLeft(size, 4));
	    }
	    page.writeln("  </pre>");
	    page.writeln("</body>");
	    page.close();
	}else{
	    page.open();
	    page.writeln("<html>");
	    page.writeln("<head><title>File Not Found</title></head>");
	    page.writeln("<body>");
	    page.writeln("  <h1>File Not Found: " + uri + "</h1>");
	    page.writeln("</body>");
	    page.close();
	}
    }

    //--------------------------------------------------------------------
    //---- Method fdataPage() --------------------------------------------
    //--------------------------------------------------------------------

    public void fdataPage(HPage page, String query){
	if(page.getMethod().equals("HEAD")) return;
	// Parses "AUX/name&Display"; with no '&' after the last slash, "&Text" is appended. E.g.
	// "raw/a.tmp" becomes "raw/a.tmp&Text", iqs 3, iam 9, fname "a.tmp", aux "RAW", display
	// "Text".
	int iqs = query.lastIndexOf('/');
	int iam = query.indexOf('&', iqs+1);
	if(iam < 0) iam = (query += "&Text").lastIndexOf('&');
	String aux= "*", fname, display;
	String fpath = fname = query.substring(iqs+1, iam);
	// A leading '/' marks an absolute path: aux becomes the directory part and fpath everything
	// before '&'. With no slash at all, aux stays "*" and fpath is the bare name.
	if(query.charAt(0) == '/'){
	    aux = query.substring(0,iqs);
	    fpath = query.substring(0,iam);
	}else if(iqs > 0){
	    aux = query.substring(0,iqs).toUpperCase();
	    fpath = M.io.getAuxPath(aux) + fname;
	    if(aux.equals("*")) fpath = fname;
	}
	display = query.substring(iam+1);
	// Escaped copies serve only the HTML output; fpath keeps the raw text for opening the file.
	aux = StringUtil.escapeHtml(aux);
	fname = StringUtil.escapeHtml(fname);

	// Resolves the name to a BaseFile subclass; the type-specific links below appear only for a
	// DataFile or PlotFile.
	FileName fname_obj = BaseFile.getFileNameFor(M, fpath);
	BaseFile bfile = BaseFile.getInstanceFor(M, fname_obj);
	DataFile dfile = null;
	bfile.open();
	if(bfile instanceof DataFile)
	    dfile = (DataFile)bfile;
	page.open();
	page.writeln("<html>");
	page.writeln("<head>" +
	    "<title>HFiles File Data Page</title></head>");
	if(display.startsWith("T"))
	    page.writeln("<body>");
	else page.writeln("<body bgcolor=#D0D0D0>");
	page.writeln("Aux=<b>" + aux + "</b>&nbsp;&nbsp;" +
	    " File=<b>" + fname + "</b>&nbsp;&nbsp;" +
	    " Display=");
	page.writeln("<a href='fdataPage.html?" +
	    aux + "/" + fname + "&Text" + "'>" +
	    "Text" + "</a>");
	page.writeln(" - <a href='fdataPage.html?" +
	    aux + "/" + fname + "&Tail" + "'>" +
	    "Tail" + "</a>");
	if(bfile instanceof PlotFile)
	    page.writeln(" - <a href='fdataPage.html?" +
		aux + "/" + fname + "&Auto" + "'>" +
		"Plot" + "</a>");
	// getType()/1000 gives the leading type digit, e.g. 1000 gives 1 and 2000 gives 2; FFT is
	// offered only for type 1 files whose format type is not 'A'.
	if(dfile != null && dfile.getType()/1000 == 1 &&
	    dfile.getFormatType() != 'A')
	    page.writeln(" - <a href='fdataPage.html?" +
		aux + "/" + fname + "&FFT" + "'>" +
		"FFT" + "</a>");
	if(dfile != null && dfile.getType()/1000 == 2){
	    page.writeln(" - <a href='fdataPage.html?" +
		aux + "/" + fname + "&Line" + "'>" +
		"Line" + "</a>");
	    page.writeln(" - <a href='fdataPage.html?" +
		aux + "/" + fname + "&Last" + "'>" +
		"LastFrame" + "</a>" );
	}
	if(dfile != null && dfile.getType()/1000 > 2)
	    page.writeln(" - <a href='fdataPage.html?" +
		aux + "/" + fname + "&Table" + "'>" +
		"Table" + "</a>");
	page.writeln(" - <a href='" + aux + "/" + fname + "'>" +
	    "DownLoad" + "</a>");
	page.writeln(" - <a href='fdataPage.html?" +
	    aux + "/" + fname + "&" + StringUtil.escapeHtml(display) + "'>" +
	    "Refresh" + "</a>");
	page.writeln("<br>");
	// "Load" shows just the link bar with no content.
	if(display.equals("Load"));
	else if(display.equals("Text") || display.equals("Tail")){
	    double offs = 0.;
	    PacketHandler ph = null;
	    // The listing stops after at most 50 lines.
	    int i, ifd = 0, maxl = 50;
	    int linelength = 80, elementCount = 0;

	    page.writeln("<pre>");
	    page.writeln(StringUtil.escapeHtml(bfile.listHeader()));
	    if(dfile != null){
		ph = dfile.getPacketHandler();
	    }
	    if(dfile != null && dfile.typeClass >= 2) 
		linelength = 160;
	    // "Tail" starts 20 units before getSize(), clamped to 0.
	    if(dfile != null && display.equals("Tail"))
		offs = Math.max(0., dfile.getSize()-20);
	    elementCount = bfile.listElementsPerLine(linelength, null,
		ifd);
	    // At least one element per line, so offs always advances.
	    elementCount = Math.max(1, elementCount);
	    for (i = 0; i < maxl; i++){
		String line = bfile.listElements(offs, elementCount, null, ifd);
		// A null line means no more data and ends the listing early.
		if (line == null) break;
		if(ph != null && ph.hasHeader())
		    page.writeln(ph.listHeader());
		page.write(StringUtil.escapeHtml(line));
		offs += elementCount;
	    }
	    page.writeln("</pre>");
	}else if(display.equals("Table")){
	    page.writeln("<center>" +
		"<table border='2' cellpadding='2' cellspacing='0'>");
	    int i, j;
	    Table.Iterator it;
	    // Shows at most the first 100 records, repeating the key header row every 20 rows (j = 0,
	    // 20, 40 and so on).
	    for(j=0; dfile != null && j < Math.min(100, dfile.size); j++){
		it = dfile.getDataTable(j).iterator();
		if((j % 20) == 0){
		    page.writeln("<tr>");
		    for(i=0; i < it.size; i++)
			page.writeln("<td><b>" + it.keys[i] +
			    "</b></td>");
		    page.writeln("</tr>");
		}
		if (j >= 0){
		    page.writeln("<tr>");
		    for (i=0; i < it.size; i++)
			page.writeln("<td>" + it.values[i] +
			    "</td>");
		    page.writeln("</tr>");		
		}
	    }
	    page.writeln("</table></center>");
	}else{
	    // All other displays embed the plot applet; only Auto, Line, Last and FFT add a CMD
	    // parameter.
	    page.writeln("<applet codebase='/nmroot'" +
		" code='nxm.sys.libg.MApplet.class'" +
		" name='Plot' width='100%' height='96%'>");
	    page.writeln("<param name='WIN' value='HFILES'>");
	    if(display.equals("Auto"))
		page.writeln("<param name='CMD' value='PLOT" +
		    "/WIN=HFILES,./" + aux + "/" + fname +
		    "'>");
	    if(display.equals("Line"))
		page.writeln("<param name='CMD' value='PLOT" +
		    "/WIN=HFILES,./" + aux + "/" + fname +
		    ",TYPE=LINE'>");
	    if(display.equals("Last"))
		page.writeln("<param name='CMD' value='PLOT" +
		    "/WIN=HFILES,./" + aux + "/" + fname +
		    "(-1:),TYPE=LINE'>");
	    if(display.equals("FFT"))
		page.writeln("<param name='CMD' value='PLOT" +
		    "/WIN=HFILES,./" + aux + "/" + fname +
		    ",/FFT=4K'>");
	    page.writeln("</applet>");
	}

	page.writeln("</body>");

	page.writeln("</html>");
	page.close();
	// The file stays open until the whole page has been written.
	bfile.close();
    }

    //--------------------------------------------------------------------
    //---- Method dummyPage() --------------------------------------------
    //--------------------------------------------------------------------

    public void dummyPage(HPage page){
	// Empty frame body used before any selection; like framesPage it sends Last-Modified even for
	// HEAD.
	page.setLastModified(startDate);
	if(page.getMethod().equals("HEAD")) return;
	page.open();
	page.writeln("<html>");
	page.writeln("<head>" +
	    "<title>HFiles Dummy Page</title></head>");
	page.writeln("<body></body>");
	page.writeln("</html>");
	page.close();
    }

}

//---- EOF ---------------------------------------------------------------------
