package update;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the app's update server (the placeholder host in app.update.UpdateChecker): serves a
 * manifest file (key=value lines) at /Mezzo2/app/u over HTTP on the loopback address only. The
 * checker asks it when the system property "update.url" holds url().
 * Run by hand: java -cp target/classes update.UpdateServer manifest.txt [port]
 */
public final class UpdateServer implements Closeable {
	public static final String PATH = "/Mezzo2/app/u";
	private final HttpServer server;

	public UpdateServer(File manifest, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, exchange -> {
			try (OutputStream out = exchange.getResponseBody()) {
				if (!manifest.isFile()) {
					exchange.sendResponseHeaders(404, -1);
					return;
				}
				byte[] body = Files.readAllBytes(manifest.toPath());
				exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
				exchange.sendResponseHeaders(200, body.length);
				out.write(body);
			}
		});
		server.start();
	}

	public String url() {
		InetSocketAddress a = server.getAddress();
		return "http://" + a.getAddress().getHostAddress() + ":" + a.getPort() + PATH;
	}

	@Override
	public void close() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		UpdateServer s = new UpdateServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("-Dupdate.url=" + s.url());
	}
}
