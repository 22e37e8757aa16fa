/*
 * Stand-in for the seclib peer-to-peer library, which can't be had here. It stands for a peer
 * network whose only node is this process: a connect to any app id and peer id reaches the handler
 * registered in this process, and the two ends of each connection are a socket pair on the loopback
 * address, each end with a conn id of its own.
 */
package com.msc.seclib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class SecLib {

	/** The connection type of every connection of this stand-in. */
	public static final char CONN_TYPE = 'L';

	/** Takes an incoming connection; a negative result refuses it. */
	public interface Handler {
		int a(PeerInfo peer, int connId, char connType);
	}

	private static volatile Handler handler;
	private static final AtomicInteger lastId = new AtomicInteger();
	private static final Map<Integer, Socket> conns = new ConcurrentHashMap<Integer, Socket>();

	private SecLib() {
	}

	/** Registers the handler of incoming connections, or unregisters it when null. */
	public static void setHandler(Handler h) {
		handler = h;
	}

	/**
	 * Connects to peer peerId of app appId within timeout ms. This network has one handler for
	 * every port. Returns the caller's conn id, or -1 when nobody took the connection.
	 */
	public static int connect(String appId, String peerId, int port, int timeout) {
		Handler h = handler;
		if (h == null) {
			return -1;
		}
		Socket near = new Socket();
		Socket far;
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			listener.setSoTimeout(timeout);
			near.connect(listener.getLocalSocketAddress(), timeout);
			far = listener.accept();
		} catch (IOException e) {
			close(near);
			return -1;
		}
		int nearId = lastId.incrementAndGet();
		int farId = lastId.incrementAndGet();
		conns.put(nearId, near);
		conns.put(farId, far);
		if (h.a(new PeerInfo(appId, peerId), farId, CONN_TYPE) < 0) {
			close(farId);
			close(nearId);
			return -1;
		}
		return nearId;
	}

	/** Sends the first len bytes of data, flushing after them when flush is set. */
	public static void send(int connId, byte[] data, int len, boolean flush) throws IOException {
		OutputStream out = socket(connId).getOutputStream();
		out.write(data, 0, len);
		if (flush) {
			out.flush();
		}
	}

	/**
	 * Reads up to len bytes into buf from index 0. Returns the count, or -1 when nothing came
	 * within timeout ms or the connection has ended.
	 */
	public static int recv(int connId, byte[] buf, int len, int timeout) {
		try {
			Socket s = socket(connId);
			s.setSoTimeout(timeout);
			return s.getInputStream().read(buf, 0, len);
		} catch (IOException e) {
			return -1;
		}
	}

	/** Drops the bytes that have come on the connection and are still unread. */
	public static void clear(int connId) {
		try {
			InputStream in = socket(connId).getInputStream();
			in.skip(in.available());
		} catch (IOException e) {
			// an ended connection has nothing left to drop
		}
	}

	/** Closes the connection and forgets its conn id; the other end's receives then end. */
	public static void close(int connId) {
		Socket s = conns.remove(connId);
		if (s != null) {
			close(s);
		}
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			// nothing more to release
		}
	}

	private static Socket socket(int connId) throws SocketException {
		Socket s = conns.get(connId);
		if (s == null) {
			throw new SocketException("No connection " + connId);
		}
		return s;
	}
}
