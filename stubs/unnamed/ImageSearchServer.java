// Stand-in for the web image search that GoogleArtDownloader asks (a server that can't be had here): a small
// HTTP server on this machine. Its result page lists the addresses of images in the form the search page
// gives them (,["http...",width,height]), and each of those addresses serves a JPEG that the server draws
// itself: stripes of one colour and white, of the size listed. A test points TypedPrefs.aa_search_url at searchUrl().
package unnamed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public final class ImageSearchServer implements AutoCloseable {
	private final HttpServer server;
	private final int[] sizes;
	/** The queries the search page was asked for, in order */
	public final java.util.List<String> queries = new java.util.concurrent.CopyOnWriteArrayList<>();

	/** Serves one image per size given, each square */
	public ImageSearchServer(int... sizes) throws IOException {
		this.sizes = sizes;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/search", this::search);
		server.createContext("/art/", this::image);
		server.start();
	}

	/** The address the search query is appended to */
	public String searchUrl() {
		return base() + "/search?q=";
	}

	private String base() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	private void search(HttpExchange ex) throws IOException {
		queries.add(ex.getRequestURI().getQuery());
		StringBuilder page = new StringBuilder("<html><body><script>var data=[");
		for (int i = 0; i < sizes.length; i++) {
			page.append(",[\"").append(base()).append("/art/").append(i).append(".jpg\",").append(sizes[i]).append(',').append(sizes[i]).append(']');
		}
		page.append("];</script></body></html>");
		send(ex, "text/html; charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void image(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/art/".length());
		int i = Integer.parseInt(name.substring(0, name.indexOf('.')));
		BufferedImage img = new BufferedImage(sizes[i], sizes[i], BufferedImage.TYPE_INT_RGB);
		// stripes, so that the file passes the downloader's least size (a solid colour packs too small)
		for (int y = 0; y < sizes[i]; y++) {
			for (int x = 0; x < sizes[i]; x++) img.setRGB(x, y, ((x / 4 + y / 4) % 2 == 0 ? new Color(40 + 60 * i, 90, 160) : Color.WHITE).getRGB());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		send(ex, "image/jpeg", out.toByteArray());
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	@Override public void close() {
		server.stop(0);
	}
}
