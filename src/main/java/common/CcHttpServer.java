package common;

import android.content.Context;
import android.util.Log;

import com.lanvobex.audioplayer.output.cc.CcPluginService;
import com.lanvobex.audioplayer.output.cc.NativeRef;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The cast output's HTTP server on the local network: the cast device fetches "/wav" from it, a
 * WAV stream of what the core hands the output (read with native_get_samples), in packets of
 * packetBytes. Other paths answer 404.
 */
public class CcHttpServer implements Runnable {
	private final NativeRef ref;
	private final String ip;
	private final int packetBytes, sampleRate, sampleFormat;
	private final AtomicInteger connectionCount;
	public ServerSocket serverSocket;
	/** The logo the device shows while it plays, set once the port is known. */
	public String logoUrl;

	public CcHttpServer(Context context, NativeRef ref, String ip, int packetBytes, int sampleRate, int sampleFormat, AtomicInteger connectionCount) {
		this.ref = ref;
		this.ip = ip;
		this.packetBytes = packetBytes;
		this.sampleRate = sampleRate;
		this.sampleFormat = sampleFormat;
		this.connectionCount = connectionCount;
	}

	public void start() throws IOException {
		serverSocket = new ServerSocket(0, 8, InetAddress.getByName(ip));
		Thread t = new Thread(this, "CcHttpServer");
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		ServerSocket ss = serverSocket;
		if(ss != null) {
			try {
				ss.close();
			} catch(IOException ex) {
				Log.e("CcHttpServer", "", ex);
			}
		}
	}

	@Override
	public void run() {
		ServerSocket ss = serverSocket;
		while(ss != null && !ss.isClosed()) {
			try {
				final Socket s = ss.accept();
				new Thread(() -> serve(s), "CcHttpServer-client").start();
			} catch(IOException ex) {
				break; // closed
			}
		}
	}

	private void serve(Socket s) {
		connectionCount.incrementAndGet();
		try(Socket socket = s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			String request = in.readLine();
			for(String line = request; line != null && !line.isEmpty(); line = in.readLine()) {
			}
			String[] parts = request == null ? new String[0] : request.split(" ");
			OutputStream out = socket.getOutputStream();
			if(parts.length < 2 || !parts[1].startsWith("/wav")) {
				out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			out.write("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.write(wavHeader());
			byte[] buf = new byte[packetBytes];
			int n;
			while(!serverSocket.isClosed() && (n = CcPluginService.native_get_samples(ref.nativePtr, buf)) >= 0) {
				out.write(buf, 0, n);
			}
		} catch(IOException ex) {
			Log.w("CcHttpServer", "connection closed: " + ex);
		} finally {
			connectionCount.decrementAndGet();
		}
	}

	/** A streaming WAV header (unknown length): 2 channels of PCM (format 1) or IEEE float (the others). */
	private byte[] wavHeader() {
		int bits = UsbFormatUtils.getFormatBits(sampleFormat);
		int blockAlign = 2 * bits / 8;
		ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.ISO_8859_1)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.ISO_8859_1));
		b.putInt(16).putShort((short)(sampleFormat == 1 || sampleFormat == 19 ? 1 : 3)).putShort((short)2).putInt(sampleRate);
		b.putInt(sampleRate * blockAlign).putShort((short)blockAlign).putShort((short)bits);
		b.put("data".getBytes(StandardCharsets.ISO_8859_1)).putInt(-1);
		return b.array();
	}
}
