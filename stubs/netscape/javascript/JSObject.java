package netscape.javascript;

import java.applet.Applet;

/**
 * Stand-in for the browser's Java plug-in class of this name: there is no browser here, so the
 * applet's window only prints each script it is asked to evaluate.
 */
public class JSObject {

	public static JSObject getWindow(Applet applet) {
		return new JSObject();
	}

	public Object eval(String script) {
		System.out.println("JSObject.eval: " + script);
		return null;
	}
}
