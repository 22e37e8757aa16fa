package pcloud.e.b;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.msc.seclib.SecLib;

/**
 * Joins the peer sockets to the seclib transport, one instance per process. Reads return -1 when
 * nothing came within their timeout or the connection has ended.
 */
public final class g {
	private static Logger log = LoggerFactory.getLogger(g.class);
	private static final g instance = new g();

	private g() {
	}

	public static g a() {
		return instance;
	}

	/**
	 * Registers the callback that each incoming connection reaches, or unregisters it when null.
	 */
	public void a(f callback) {
		SecLib.setHandler(callback == null ? null : callback::a);
	}

	/**
	 * Connects to peer peerId of app appId on port within timeout ms. Throws j when the transport
	 * refuses.
	 */
	public b a(String peerId, String appId, int port, int timeout) throws IOException {
		int connId = SecLib.connect(appId, peerId, port, timeout);
		if (connId < 0) {
			throw new j("Cannot connect to peer " + peerId + " of " + appId);
		}
		b conn = new b(appId);
		conn.setRemote_peer_id(peerId);
		conn.setConn_id(connId);
		conn.setConn_type(SecLib.CONN_TYPE);
		log.debug("Connected conn_id: " + connId);
		return conn;
	}

	/**
	 * Reads one byte as 0 to 255.
	 */
	public int a(b conn, int timeout) {
		byte[] one = new byte[1];
		return b(conn, one, 1, timeout) < 1 ? -1 : one[0] & 0xff;
	}

	/**
	 * Reads up to len bytes into buf from index 0 and returns the count.
	 */
	public int b(b conn, byte[] buf, int len, int timeout) {
		return SecLib.recv(conn.getConn_id(), buf, len, timeout);
	}

	/**
	 * Sends the first len bytes of data, passing flush on to the transport.
	 */
	public void a(b conn, byte[] data, int len, boolean flush) throws IOException {
		SecLib.send(conn.getConn_id(), data, len, flush);
	}

	/**
	 * Reads up to len still-unread bytes, waiting at most timeout ms. True when any came.
	 */
	public boolean a(b conn, byte[] buf, int len, int timeout) {
		return b(conn, buf, len, timeout) > 0;
	}

	/**
	 * Drops the connection's unread data.
	 */
	public void c(b conn) {
		SecLib.clear(conn.getConn_id());
	}

	/**
	 * Closes the connection in the transport, which forgets it.
	 */
	public void a(b conn, boolean outgoing) {
		SecLib.close(conn.getConn_id());
		log.debug("Closed conn_id: " + conn.getConn_id() + ", outgoing: " + outgoing);
	}
}
