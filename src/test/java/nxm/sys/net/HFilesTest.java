/*
 * Sends real HTTP requests to an HServer on a free port over files made in a temporary folder.
 * start builds a www tree for /files/ and an aux folder with text, copies of two data files, a tar
 * made by the system's tar command and a zip. It registers DAT and TAR as auxes and then points
 * AUX.WEB at the server's own /files/sub/. Each test checks page text, escaping, not-found pages,
 * substitution, containers, a ram pipe and HEAD answers.
 */
package nxm.sys.net;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import nxm.sys.lib.RamResource;
import nxm.sys.lib.Shell;

/**
 *  Requests to HServer, as a browser sends them, on files made here.
 */
public class HFilesTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static HttpServer server;
	static String base;
	static File aux;

	@BeforeClass
	public static void start() throws Exception {
		File dir = tmp.newFolder("www");
		aux = tmp.newFolder("aux");
		new File(dir, "sub").mkdir();
		write(new File(dir, "index.html"), "<html>home</html>");
		write(new File(dir, "sub/a.txt"), "alpha");
		write(new File(aux, "note.txt"), "auxes ^AUX.READ, ^NOSUCH");

		// ramp.tmp and rec.prm are copied from the project's data folder, so the tests must run
		// from the project root.
		for (String fn : new String[]{ "ramp.tmp", "rec.prm" }) Files.copy(new File("data", fn).toPath(), new File(aux, fn).toPath());

		File d = new File(aux, "d");
		d.mkdir();
		write(new File(d, "big.txt"), "b".repeat(600));
		write(new File(d, "x.txt"), "inside");
		// The tar holds folder d with big.txt of 600 bytes and x.txt. It is made with the tar
		// program, which must be on the path.
		assertEquals(0, new ProcessBuilder("tar", "cf", "arch.tar", "d").directory(aux).start().waitFor());
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(aux, "arch.zip")))){
			zip.putNextEntry(new ZipEntry("d/z.txt"));
			zip.write("zipped".getBytes());
		}

		// Port 0 picks a free port. TAR opens the tar archive through a "tar:" path ending in
		// "!/".
		server = HServer.start(0, dir.getPath(), "DAT="+aux.getPath(), "TAR=tar:"+aux.getPath()+"/arch.tar!/");
		base = "http://localhost:"+server.getAddress().getPort();
		// AUX.WEB is set after start because it needs the chosen port. It makes an aux browse this
		// same server over HTTP.
		Shell.getMidasContext().results.put("AUX.WEB", base+"/files/sub/");
	}

	@AfterClass
	public static void stop(){
		server.stop(0);
	}

	static void write(File f, String text) throws IOException {
		Files.write(f.toPath(), text.getBytes());
	}

	static HttpURLConnection request(String method, String path) throws IOException {
		HttpURLConnection con = (HttpURLConnection)new URL(base+path).openConnection();
		con.setRequestMethod(method);
		// Every answer, File Not Found included, has status 200, because HPage.open always sends
		// 200.
		assertEquals(200, con.getResponseCode());
		return con;
	}

	static String get(String path) throws IOException {
		try (InputStream in = request("GET", path).getInputStream()){
			return new String(in.readAllBytes());
		}
	}

	@Test
	public void directoryTree() throws IOException {
		// A folder with an index.html serves that file. sub has none, so it gets a listing with
		// the name, the date and the size 5.
		assertEquals("<html>home</html>", get("/files/"));
		assertEquals("alpha", get("/files/sub/a.txt"));
		String index = get("/files/sub/");
		assertTrue(index.contains("<h1>Index of /files/sub/</h1>"));
		assertTrue(index.matches("(?s).*<a href='/files/sub/a.txt'>a.txt</a> +\\d\\d-[A-Z]{3}-\\d{4} [\\d:]{8}    5\n.*"));
		// A missing file under a folder is expected to show that folder's listing, not a not-found
		// page.
		assertTrue(get("/files/sub/nosuch.txt").contains("<a href='/files/sub/a.txt'>a.txt</a>"));
		// Paths that climb out with ".." are refused. Decoded names such as "<b>" are shown
		// escaped.
		assertTrue(get("/files/../aux/note.txt").contains("<title>File Not Found</title>"));
		assertTrue(get("/files/%3Cb%3Ex/").contains("<h1>File Not Found: /files/&lt;b&gt;x/</h1>"));
		assertTrue(get("/files/../%3Cb%3E").contains("<h1>File Not Found: /files/../&lt;b&gt;</h1>"));
	}

	@Test
	public void auxBrowser() throws IOException {
		assertTrue(get("/hfiles/").contains("<frame src='auxesPage.html' name='auxesFrame'>"));
		assertTrue(get("/hfiles/auxesPage.html").contains("target='filesFrame'>DAT</a></td>\n<td nowrap>"+aux.getPath()+"/</td>"));
		// ?AuxDAT lists DAT's files as links to fdataPage in Text mode and leaves out the folder
		// d/. Without a query the page is a dummy.
		String files = get("/hfiles/filesPage.html?AuxDAT");
		assertTrue(files.contains("<a href='fdataPage.html?DAT/note.txt&Text' target='fdataFrame'>note.txt</a>"));
		assertFalse(files.contains(">d/<"));
		assertTrue(get("/hfiles/filesPage.html").contains("HFiles Dummy Page"));
		assertTrue(get("/hfiles/filesPage.html?Aux%3Cb%3E").contains("Error: Aux &lt;b&gt; is not defined"));
	}

	@Test
	public void dataPage() throws IOException {
		String text = get("/hfiles/fdataPage.html?DAT/ramp.tmp&Text");
		// ramp.tmp holds 100 values from 0 to 99, five to a row. Tail shows the last 20, from 80
		// to 99, so 79 must not appear.
		assertTrue(text.contains("Type: 1000  Format: SF  Size: 100"));
		assertTrue(text.contains("\n       0: 0.0 1.0 2.0 3.0 4.0\n"));
		assertTrue(text.contains("&FFT'>FFT</a>") && text.contains("&Auto'>Plot</a>"));
		String tail = get("/hfiles/fdataPage.html?DAT/ramp.tmp&Tail");
		assertTrue(tail.contains("\n      80: 80.0 81.0 82.0 83.0 84.0\n") && tail.contains("99.0\n</pre>"));
		assertFalse(tail.contains("79.0"));
		assertTrue(get("/hfiles/fdataPage.html?DAT/ramp.tmp&Auto").contains("value='PLOT/WIN=HFILES,./DAT/ramp.tmp'"));
		// An unknown mode is shown escaped in the Refresh link.
		assertTrue(get("/hfiles/fdataPage.html?DAT/ramp.tmp&%3Cb%3E").contains("&&lt;b&gt;'>Refresh</a>"));

		// rec.prm shows as a table with a FREQ and a CNT column and no FFT link. Its Text view
		// prints one record per row.
		String table = get("/hfiles/fdataPage.html?DAT/rec.prm&Table");
		assertTrue(table.contains("<td><b>FREQ</b></td>\n<td><b>CNT</b></td>"));
		assertTrue(table.contains("<td>3.0</td>\n<td>12</td>"));
		assertFalse(table.contains("FFT"));
		assertTrue(get("/hfiles/fdataPage.html?DAT/rec.prm&Text").contains("       1: {FREQ=1.5, CNT=11}\n"));
	}

	@Test
	public void download() throws IOException {
		assertEquals("auxes ^AUX.READ, ^NOSUCH", get("/hfiles/DAT/note.txt"));
		// Without ?Subs the text is sent as is. With it, ^AUX.READ becomes "DAT|TAR" as start
		// built it, and the unknown ^NOSUCH stays.
		assertEquals("auxes DAT|TAR, ^NOSUCH", get("/hfiles/DAT/note.txt?Subs"));
		// The "*" aux takes a full path after it, here back to the www folder.
		assertEquals("alpha", get("/hfiles/*/"+aux.getParent()+"/www/sub/a.txt"));
		assertEquals("text/plain", request("GET", "/hfiles/DAT/note.txt").getContentType());
		assertTrue(get("/hfiles/DAT/nosuch.txt").contains("<h1>File Not Found: nosuch.txt</h1>"));
		assertTrue(get("/hfiles/DAT/%3Cb%3E.txt").contains("<h1>File Not Found: &lt;b&gt;.txt</h1>"));
		// ".." after an aux is refused, and an undefined aux gives an error page.
		assertTrue(get("/hfiles/DAT/../www/sub/a.txt").contains("<title>File Not Found</title>"));
		assertTrue(get("/hfiles/NOAUX/x.txt").contains("Error: Aux NOAUX is not defined"));
	}

	@Test
	public void containers() throws IOException {
		String index = get("/hfiles/TAR/d/");
		// Inside the tar, the listing shows big.txt with a date, the time to the minute and the
		// size 600. The root lists folder d/.
		assertTrue(index.matches("(?s).*<a href='big.txt'>big.txt</a> +\\d\\d-\\w{3}-\\d{4} [\\d:]{5} 600\n.*"));
		assertTrue(index.contains("<a href='x.txt'>x.txt</a>"));
		assertTrue(get("/hfiles/TAR/").contains("<a href='d/'>d/</a>"));
		assertEquals("inside", get("/hfiles/TAR/d/x.txt"));
		// A zip is opened through a "zip:" path ending in "!/" under the "*" aux.
		String zip = "/hfiles/*/zip:"+aux.getPath()+"/arch.zip!/d/";
		assertTrue(get(zip).contains("<a href='z.txt'>z.txt</a>"));
		assertEquals("zipped", get(zip+"z.txt"));
	}

	@Test
	public void webIndex() throws IOException {
		// The WEB aux lists /files/sub/ over HTTP, with the size 5 for a.txt.
		assertTrue(get("/hfiles/WEB/").matches("(?s).*<a href='a.txt'>a.txt</a> +\\d\\d-\\w{3}-\\d{4} [\\d:]{5}   5\n.*"));
	}

	@Test
	public void ramPipe() throws Exception {
		// The second argument to findResource creates the ram resource, and "first " is written
		// before the request.
		OutputStream out = ((RamResource)Shell.getMidasContext().io.findResource("ram:_PIPE", 1)).getOutputStream();
		out.write("first ".getBytes());
		try (InputStream in = request("GET", "/hfiles/*/ram:_PIPE").getInputStream()){
			// The first 6 bytes must arrive while the pipe is still open, since handlePipe sends
			// no length and HFile flushes each block. Closing the writer ends the body after
			// "last".
			assertEquals("first ", new String(in.readNBytes(6)));
			out.write("last".getBytes());
			out.close();
			assertEquals("last", new String(in.readAllBytes()));
		}
		assertTrue(get("/hfiles/*/ram:_NONE").contains("File Not Found"));
	}

	@Test
	public void head() throws IOException {
		// HEAD still gets the type and Last-Modified headers but an empty body. The same holds for
		// a generated page, because HPage skips every write for HEAD.
		HttpURLConnection con = request("HEAD", "/hfiles/DAT/note.txt");
		assertEquals("text/plain", con.getContentType());
		assertNotNull(con.getHeaderField("Last-Modified"));
		assertEquals(0, con.getInputStream().readAllBytes().length);
		assertEquals(0, request("HEAD", "/hfiles/fdataPage.html?DAT/ramp.tmp&Text").getInputStream().readAllBytes().length);
	}
}
