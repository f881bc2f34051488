/*
 * Drives the Scanner applet end to end through PluginHost.run, with a base set of parameters plus
 * each test's own, against a three-page TIFF rewritten in a per-test folder before every test.
 * Each test then checks retReqCode, retErrorDesc or retFilePath, the log scan_app.log, or the
 * pages read back with TiffImages. The three tests with an Order run first, in that order, and the
 * rest follow in no fixed order. Uploads go to HTTP servers on free local ports, a library
 * download goes to a raw socket server, and one test starts a second JVM.
 */
package cat.gencat.util.scanner;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import browser.PluginHost;
import snow.Snowbnd;
import snow.TiffImages;
import upload.UploadServer;

/**
 * The applet's actions, started as the browser stand-in starts them. The scanning actions come
 * first so that the first of them is the one that meets the licence check of TwainManager.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScannerTest {

	/**
	 * JUnit makes a new folder for each test; it holds doc.tif, the log that log() reads and any
	 * file the applet leaves beside them.
	 */
	@TempDir
	File dir;

	File document;

	/**
	 * The three pages have different sizes, so a page put in the wrong position cannot match the
	 * page assertPages expects there.
	 */
	BufferedImage[] pages = { TiffImages.page(100, 50, 0), TiffImages.page(110, 51, 1), TiffImages.page(120, 52, 2) };

	@BeforeEach
	void document() throws Exception {
		// Every run logs into its own folder, as a new page of the browser would.
		Logger.log = null;
		// Rewritten before each test, so every test starts from pages 0, 1, 2 in that order even
		// if an earlier test moved, deleted or emptied them.
		document = new File(dir, "doc.tif");
		TiffImages.write(document, null, pages);
	}

	/**
	 * The base parameters come first and the test's own are appended, so a name can appear twice.
	 * The tests expect the later value to count: otherwise moveTakesAPageToItsPosition would run
	 * with pagina=0 and posicio=0 and leave the order unchanged.
	 */
	Scanner run(String... parameters) throws Exception {
		List<String> all = new ArrayList<>(Arrays.asList("filePath=" + dir, "nomFitxer=doc", "extensioFitxer=tif",
				"pixelType=0", "compression=5", "XResolution=300", "YResolution=300", "imageType=10",
				"duplexEnabled=false", "pagina=0", "posicio=0"));
		all.addAll(Arrays.asList(parameters));
		return PluginHost.run(all.toArray(new String[0]));
	}

	/**
	 * Throws if the applet wrote no log into the test's folder.
	 */
	String log() throws Exception {
		return new String(Files.readAllBytes(new File(dir, "scan_app.log").toPath()), "UTF-8");
	}

	/**
	 * Each argument is the index in pages of the page expected at that position, so assertPages(2,
	 * 0, 1) wants the old last page first. The count is checked before the pixels, so a lost or
	 * added page fails plainly.
	 */
	void assertPages(int... order) throws Exception {
		List<BufferedImage> back = TiffImages.read(document);
		assertEquals(order.length, back.size());
		for (int i = 0; i < order.length; i++) {
			assertEquals(0, TiffImages.differences(pages[order[i]], back.get(i)), "page " + i);
		}
	}

	@Test
	@Order(1)
	void newScanEndsAtTheLicenceCheck() throws Exception {
		// Order 1 makes this the first action to reach TwainManager in this JVM, so the log holds
		// the licence failure itself.
		Scanner applet = run("accio=nou");
		assertEquals("appletError", applet.retReqCode);
		assertTrue(log().contains("No valid license found"), log());
		assertTrue(applet.isFinished());
	}

	@Test
	@Order(2)
	void addingPagesEndsAtTheLicenceCheckAndLeavesTheDocument() throws Exception {
		// Once a class's static initialisation has failed, Java reports any further use with this
		// "Could not initialize class" message. That is why this test must run after the first
		// one.
		Scanner applet = run("accio=afegirPagina", "pagina=1");
		assertEquals("appletError", applet.retReqCode);
		assertEquals("Could not initialize class SK.almevik.twain.TwainManager", applet.retErrorDesc);
		assertPages(0, 1, 2);
	}

	@Test
	@Order(3)
	void deleteAndExitDeleteTheFileThenEndAtTheLicenceCheck() throws Exception {
		for (String action : new String[] { "borrar", "finalitzar" }) {
			// Written again each time because the previous action deleted it.
			TiffImages.write(document, null, pages);
			Scanner applet = run("accio=" + action);
			assertFalse(document.exists(), action);
			assertEquals("appletError", applet.retReqCode, action);
			assertTrue(log().contains("ScannerSnow - checkScan: Error en addDocument"), action);
		}
	}

	@Test
	void moveTakesAPageToItsPosition() throws Exception {
		Scanner applet = run("accio=moure", "pagina=2", "posicio=0");
		assertEquals("appletOK", applet.retReqCode);
		assertEquals(document.getAbsolutePath(), applet.retFilePath);
		assertPages(2, 0, 1);
		// Each run edits the document in place, so it is restored before the next case; moving
		// page 0 to position 2 gives 1, 2, 0.
		TiffImages.write(document, null, pages);
		assertEquals("appletOK", run("accio=moure", "pagina=0", "posicio=2").retReqCode);
		assertPages(1, 2, 0);
		// a position past the last page puts the page last, and no page is lost
		TiffImages.write(document, null, pages);
		assertEquals("appletOK", run("accio=moure", "pagina=0", "posicio=3").retReqCode);
		assertPages(1, 2, 0);
	}

	@Test
	void theScanParametersHaveDefaults() throws Exception {
		// Started without run(), so pixelType, compression, the resolutions, imageType,
		// duplexEnabled and the rest are absent and the applet must supply its own values. Moving
		// page 1 to position 0 gives 1, 0, 2.
		Scanner applet = PluginHost.run("accio=moure", "pagina=1", "posicio=0", "filePath=" + dir, "nomFitxer=doc",
				"extensioFitxer=tif");
		assertEquals("appletOK", applet.retReqCode, applet.retErrorDesc);
		assertPages(1, 0, 2);
	}

	@Test
	void deletePageKeepsTheOthersInOrder() throws Exception {
		// an auxiliary file that an earlier failed edit left behind
		Snowbnd snow = new Snowbnd();
		// Decodes the first page and saves it as imageAux.tif with save type 10, so that file
		// exists before the action starts.
		snow.IMG_decompress_bitmap(document.getPath(), 0);
		snow.IMG_save_bitmap(new File(dir, "imageAux.tif").getPath(), 10);
		Scanner applet = run("accio=borrarPagina", "pagina=1");
		assertEquals("appletOK", applet.retReqCode);
		assertPages(0, 2);
	}

	@Test
	void deletingTheOnlyPageIsAnErrorAndKeepsTheFile() throws Exception {
		pages = new BufferedImage[] { pages[0] };
		TiffImages.write(document, null, pages);
		Scanner applet = run("accio=borrarPagina", "pagina=0");
		assertEquals("appletError", applet.retReqCode);
		assertTrue(applet.retErrorDesc.contains("imageAux.tif"), applet.retErrorDesc);
		assertPages(0);
	}

	@Test
	void cancelDeletesTheFile() throws Exception {
		Scanner applet = run("accio=cancelar");
		assertEquals("appletCancel", applet.retReqCode);
		assertFalse(document.exists());
	}

	@Test
	void saveUploadsTheFileAndDeletesItLocally(@TempDir File received) throws Exception {
		// Read before the run, since a successful upload deletes the local file.
		byte[] sent = Files.readAllBytes(document.toPath());
		HttpServer server = UploadServer.start(0, received);
		try {
			Scanner applet = run("accio=grabar", "assentament=2026-17",
					"urlUpload=http://127.0.0.1:" + server.getAddress().getPort() + "/upload");
			assertEquals("appletFI", applet.retReqCode);
			assertArrayEquals(sent, Files.readAllBytes(new File(received, "2026-17/doc.tif").toPath()));
			assertFalse(document.exists());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void anEmptyAnswerIsASuccess() throws Exception {
		// Port 0 makes the server take a free port. The handler reads the whole request body and
		// answers 200 with length -1, which this HTTP server sends as a response with no body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			Scanner applet = run("accio=grabar", "urlUpload=http://127.0.0.1:" + server.getAddress().getPort() + "/");
			assertEquals("appletFI", applet.retReqCode, applet.retErrorDesc);
			assertFalse(document.exists());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void anErrorAnswerKeepsTheFile(@TempDir File received) throws Exception {
		// The document is emptied here and stays empty for the two runs after the server stops.
		Files.write(document.toPath(), new byte[0]);
		HttpServer server = UploadServer.start(0, received);
		try {
			Scanner applet = run("accio=grabar", "assentament=2026-17",
					"urlUpload=http://127.0.0.1:" + server.getAddress().getPort() + "/upload");
			assertEquals("appletError", applet.retReqCode);
			assertEquals("ERROR: el fitxer doc.tif és buit", applet.retErrorDesc);
			assertTrue(document.exists());
		} finally {
			server.stop(0);
		}
		assertEquals("Parametre urlUpload esta buit", run("accio=grabar", "urlUpload=").retErrorDesc);
		int closedPort;
		// Binds a free port and closes it at once, so nothing listens there and the connection is
		// expected to fail.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		Scanner applet = run("accio=grabar", "urlUpload=http://127.0.0.1:" + closedPort + "/upload");
		assertEquals("appletError", applet.retReqCode);
		assertTrue(applet.retErrorDesc.startsWith("ERROR"), applet.retErrorDesc);
		assertTrue(document.exists());
	}

	@Test
	void copyLibsChecksItsParameters() throws Exception {
		assertEquals("Parametre 'libsToCopyCount' no és numèric", run("accio=copyLibs", "libsToCopyCount=x").retErrorDesc);
		Scanner applet = run("accio=copyLibs", "libsToCopyCount=1", "lib1=../x.dll");
		assertEquals("appletError", applet.retReqCode);
		assertEquals("Llibreria fora del directori d'extensions: ../x.dll", applet.retErrorDesc);
	}

	@Test
	void aLibraryCutOffMidwayIsNotLeftInstalled() throws Exception {
		File library = new File(dir, "ext/scanner.dll");
		try (ServerSocket server = new ServerSocket(0)) {
			// the connection is reset after 100 of the 10000 bytes announced
			Thread codebase = new Thread(() -> {
				try (Socket socket = server.accept()) {
					socket.getInputStream().read(new byte[1000]);
					OutputStream out = socket.getOutputStream();
					out.write("HTTP/1.1 200 OK\r\nContent-Length: 10000\r\n\r\n".getBytes("US-ASCII"));
					out.write(new byte[100]);
					out.flush();
					// Linger on with a zero timeout makes closing the socket send a reset, so the
					// client sees an error rather than a plain end of stream.
					socket.setSoLinger(true, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			codebase.start();
			Scanner applet = new Scanner();
			// An applet's getParameter and getCodeBase calls go to its stub, so the applet needs
			// one even when installFile is called directly.
			applet.setStub(new PluginHost());
			applet.installFile(applet, new URL("http://127.0.0.1:" + server.getLocalPort() + "/scanner.dll"),
					library.getPath());
			// Waits for the server side to finish before the ServerSocket is closed.
			codebase.join();
		}
		assertFalse(library.exists());
	}

	@Test
	void theTwainLibraryIsFoundInTheScannerFolderOfTheJavaHome() throws Exception {
		// a java.home of this runtime's files whose scanner folder, named as on Windows, holds the
		// library
		File javaHome = new File(dir, "jre");
		javaHome.mkdirs();
		// The symbolic links give the child JVM this runtime's lib and conf folders, which it
		// needs in order to start with the new java.home.
		for (String part : new String[] { "lib", "conf" }) {
			Files.createSymbolicLink(new File(javaHome, part).toPath(),
					new File(System.getProperty("java.home"), part).toPath());
		}
		// Where "/" is the separator, this is a single folder directly in dir whose name contains
		// backslashes. Its path is the same string as the java.home path followed by
		// \lib\ext\scanner.
		File scannerFolder = new File(dir, "jre\\lib\\ext\\scanner");
		scannerFolder.mkdirs();
		String library = System.mapLibraryName("javatwain");
		Files.copy(new File("target/native", library).toPath(),
				new File(scannerFolder, library).toPath());
		// A second JVM runs PluginHost's main method with java.home pointing at the new folder,
		// only the java.se and jdk.httpserver modules, the same class path, and the base
		// parameters with accio=nou. inheritIO shows its output here.
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.home=" + javaHome,
				"--limit-modules", "java.se,jdk.httpserver", "-cp", System.getProperty("java.class.path"),
				"browser.PluginHost", "accio=nou", "filePath=" + dir, "nomFitxer=doc", "extensioFitxer=tif",
				"pixelType=0", "compression=5", "XResolution=300", "YResolution=300", "imageType=10",
				"duplexEnabled=false", "pagina=0", "posicio=0").inheritIO().start();
		assertEquals(0, child.waitFor());
		assertTrue(log().contains("No valid license found"), log());
	}

	@Test
	void unknownOrMissingParametersAreReported() throws Exception {
		assertEquals("Accio [escanejar] no valida al APPLET", run("accio=escanejar").retErrorDesc);
		assertEquals("Parametre accio esta buit", run("accio=").retErrorDesc);
		// An empty pagina is reported for moure, and the document keeps its three pages in order.
		Scanner applet = run("accio=moure", "pagina=");
		assertEquals("appletError", applet.retReqCode);
		assertEquals("Parametre pagina esta buit", applet.retErrorDesc);
		assertPages(0, 1, 2);
	}
}
