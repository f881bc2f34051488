package browser;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import cat.gencat.util.scanner.Scanner;

/**
 * Stand-in for the browser and its Java plug-in: takes name=value arguments as the applet's
 * parameters, runs the Scanner applet as the plug-in does (init, start, stop, destroy) and prints
 * what the page's script reads of it.
 */
public class PluginHost implements AppletStub, AppletContext {

	private final Map<String, String> parameters = new HashMap<String, String>();

	private URL codeBase;

	public static void main(String[] args) throws Exception {
		run(args);
	}

	/** Runs the applet with the name=value parameters as a page would, and returns it. */
	public static Scanner run(String... args) throws Exception {
		PluginHost host = new PluginHost();
		for (String arg : args) {
			int equals = arg.indexOf('=');
			host.parameters.put(arg.substring(0, equals), arg.substring(equals + 1));
		}
		String codeBase = host.parameters.get("codebase");
		host.codeBase = codeBase != null ? new URL(codeBase) : new File(".").getCanonicalFile().toURI().toURL();

		Scanner applet = new Scanner();
		applet.setStub(host);
		applet.init();
		applet.start();
		System.out.println("retReqCode=" + applet.retReqCode);
		System.out.println("retErrorDesc=" + applet.retErrorDesc);
		System.out.println("retFilePath=" + applet.retFilePath);
		System.out.println("isFinished=" + applet.isFinished());
		applet.stop();
		applet.destroy();
		return applet;
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return codeBase;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	public void showStatus(String status) {
		System.out.println("status: " + status);
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.emptyEnumeration();
	}

	public void showDocument(URL url) {
	}

	public void showDocument(URL url, String target) {
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.emptyIterator();
	}
}
