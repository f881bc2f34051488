package upload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the site's servlet that receives the applet's upload (accio=grabar): it stores the
 * request body as folder/assentament/nomFitxer.extFitxer and answers, as one writeUTF string of a
 * Java object stream, what it stored, or ERROR and the reason.
 */
public class UploadServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("UploadServer: http://127.0.0.1:" + server.getAddress().getPort() + "/ -> " + args[1]);
	}

	/** Starts the server on 127.0.0.1 at the port (0 takes a free one), storing into folder. */
	public static HttpServer start(int port, final File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> answer(exchange, store(exchange, folder)));
		server.start();
		return server;
	}

	private static String store(HttpExchange exchange, File folder) throws IOException {
		String assentament = exchange.getRequestHeaders().getFirst("assentament");
		String name = exchange.getRequestHeaders().getFirst("nomFitxer");
		String extension = exchange.getRequestHeaders().getFirst("extFitxer");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = exchange.getRequestBody()) {
			in.transferTo(body);
		}
		if (name == null || name.isEmpty() || extension == null || extension.isEmpty()) {
			return "ERROR: falten les capçaleres nomFitxer i extFitxer";
		}
		if (body.size() == 0) {
			return "ERROR: el fitxer " + name + "." + extension + " és buit";
		}
		File target = new File(new File(folder, assentament == null ? "" : assentament), name + "." + extension);
		target.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(target)) {
			body.writeTo(out);
		} catch (IOException e) {
			return "ERROR: " + e.getMessage();
		}
		return "Desat " + target.getPath() + " (" + body.size() + " bytes)";
	}

	private static void answer(HttpExchange exchange, String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeUTF(text);
		}
		System.out.println("UploadServer: " + text);
		exchange.sendResponseHeaders(200, bytes.size());
		try (OutputStream out = exchange.getResponseBody()) {
			bytes.writeTo(out);
		}
	}
}
