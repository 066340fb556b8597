package common;

import android.util.Base64;
import android.util.Log;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.output.cc.CcPluginService;
import com.lanvobex.widget.StateBusHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The cast output's WebSocket server (ws_uri): the device's receiver connects to it for the
 * stream's control messages (broadcast). Once it listens, its port is the output's wsPort and the
 * load goes on in the cast session (or waits for one).
 */
public class CcWsServer implements Runnable {
	private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

	private final CcPluginService cc;
	private final InetSocketAddress address;
	private final int packetBytes;
	private final AtomicInteger connectionCount;
	private final CopyOnWriteArrayList<Socket> clients = new CopyOnWriteArrayList<>();
	private volatile ServerSocket serverSocket;
	/** The thread that runs the server; set once, when it starts. */
	public volatile Thread selectorThread;

	public CcWsServer(CcPluginService cc, InetSocketAddress address, int packetBytes, AtomicInteger connectionCount) {
		this.cc = cc;
		this.address = address;
		this.packetBytes = packetBytes;
		this.connectionCount = connectionCount;
	}

	@Override
	public void run() {
		selectorThread = Thread.currentThread();
		ServerSocket ss;
		try {
			ss = new ServerSocket();
			ss.bind(address);
		} catch(IOException ex) {
			Log.e("CcWsServer", "bind " + address, ex);
			cc.postLoadResult(false);
			return;
		}
		serverSocket = ss;
		synchronized(cc.serverLock) {
			cc.wsPort = ss.getLocalPort();
			cc.ready = true;
		}
		cc.mainHandler.post(this::startSession);
		while(!ss.isClosed()) {
			try {
				final Socket s = ss.accept();
				new Thread(() -> serve(s), "CcWsServer-client").start();
			} catch(IOException ex) {
				break; // stopped
			}
		}
	}

	/** On the main thread: the player's buses, then the cast session the load goes on in, or a wait for one. */
	private void startSession() {
		if(cc.stateBus == null) {
			cc.stateBus = StateBusHelper.fromContextOrThrow(cc.context, R.id.bus_player);
			cc.commandBus = com.lanvobex.widget.MsgBusHelper.fromContextOrThrow(cc.context, R.id.bus_player_cmd);
			cc.msgBus = cc.stateBus.getStateMsgBus().subscribe(cc);
		}
		if(cc.castManager == null) {
			cc.castManager = CastContext.getSharedInstance(cc.context);
		}
		SessionManager sessionManager = cc.castManager.getSessionManager();
		CastSession castSession = sessionManager.getCurrentCastSession();
		if(castSession != null && castSession.isConnected()) {
			cc.continueSessionLoad();
		} else if(cc.sessionCallback == null) {
			cc.sessionCallback = new SessionListener(cc);
			sessionManager.addSessionManagerListener(cc.sessionCallback, CastSession.class);
		}
	}

	private void serve(Socket s) {
		connectionCount.incrementAndGet();
		try(Socket socket = s) {
			InputStream in = socket.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
			String key = null;
			for(String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
				if(line.regionMatches(true, 0, "Sec-WebSocket-Key:", 0, 18)) {
					key = line.substring(18).trim();
				}
			}
			if(key == null) {
				return;
			}
			String accept = Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest((key + GUID).getBytes(StandardCharsets.ISO_8859_1)), Base64.NO_WRAP);
			socket.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
					+ accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			clients.add(socket);
			cc.connected = true;
			// Reads the client's frames until it closes (opcode 8); their payloads carry nothing the output needs
			while(true) {
				int b0 = in.read(), b1 = in.read();
				if(b0 < 0 || b1 < 0 || (b0 & 0x0f) == 8) {
					break;
				}
				long len = b1 & 0x7f;
				int extra = len == 126 ? 2 : len == 127 ? 8 : 0;
				if(extra > 0) {
					len = 0;
					for(int i = 0; i < extra; i++) {
						len = (len << 8) | in.read();
					}
				}
				long skip = len + ((b1 & 0x80) != 0 ? 4 : 0);
				while(skip > 0) {
					long n = in.skip(Math.min(skip, packetBytes));
					if(n <= 0) {
						break;
					}
					skip -= n;
				}
			}
		} catch(Exception ex) {
			Log.w("CcWsServer", "connection closed: " + ex);
		} finally {
			clients.remove(s);
			cc.connected = !clients.isEmpty();
			connectionCount.decrementAndGet();
		}
	}

	/** Sends text to every connected client as one text frame. */
	public void broadcast(String text) {
		byte[] payload = text.getBytes(StandardCharsets.UTF_8);
		byte[] header = payload.length < 126 ? new byte[] {(byte)0x81, (byte)payload.length}
				: new byte[] {(byte)0x81, 126, (byte)(payload.length >> 8), (byte)payload.length};
		for(Socket s : clients) {
			try {
				OutputStream out = s.getOutputStream();
				synchronized(s) {
					out.write(header);
					out.write(payload);
				}
			} catch(IOException ex) {
				Log.w("CcWsServer", "broadcast: " + ex);
			}
		}
	}

	/** Closes the server and its clients, and waits up to timeoutMs for its thread to end. */
	public void stop(int timeoutMs) throws InterruptedException {
		ServerSocket ss = serverSocket;
		try {
			if(ss != null) {
				ss.close();
			}
			for(Socket s : clients) {
				s.close();
			}
		} catch(IOException ex) {
			Log.e("CcWsServer", "", ex);
		}
		Thread t = selectorThread;
		if(t != null && t != Thread.currentThread()) {
			t.join(timeoutMs);
		}
	}
}
