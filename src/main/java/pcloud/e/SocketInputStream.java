/*
 * Reads bytes for a PeerSocket through the manager, checking before each read that the socket is
 * still open. firstRead becomes false after a read that returns zero or more, and a negative
 * result sets it again.
 */
package pcloud.e;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;

import pcloud.e.b.b;
import pcloud.e.b.g;

final class SocketInputStream extends InputStream {

	private b conn;
	private g manager;
	private int timeout = 60000;
	// While set, reads wait for the socket timeout; after data arrived they wait at most 30 s.
	private boolean firstRead = true;
	private PeerSocket socket = null;

	SocketInputStream(b conn, PeerSocket socket) {
		manager = g.a();
		this.conn = conn;
		this.timeout = socket.getSoTimeout();
		this.firstRead = true;
		this.socket = socket;
	}

	public int read() throws IOException {
		// Clearing socket makes every later call fail at the null test, even before the socket
		// itself is checked.
		if (socket == null || socket.isClosed()) {
			socket = null;		
			throw new SocketException("Socket already closed.");
		}
		try {
			if (firstRead) {
				int ret = manager.a(conn, timeout);
				firstRead = ret < 0;
				return ret;
			} else {
				int ret = manager.a(conn, 30000);
				firstRead = ret < 0;
				return ret;
			}
		} catch (Exception e) {
			// Any exception from the manager reaches the caller as a plain IOException carrying
			// only its message.
			throw new IOException(e.getMessage());	
		}

	}

	public int read(byte[] b) throws IOException {
		return this.read(b, 0, b.length);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (socket == null || socket.isClosed()) {
			socket = null;		
			throw new SocketException("Socket already closed.");
		}
		if (b == null) {
			throw new NullPointerException();
		}
		if (off < 0 || len < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException();
		}

		if (len == 0) {
			return 0;
		}

		// With off 0 the bytes go straight into b; otherwise a buffer of len bytes is read and
		// copied. Example: off 4, len 10 and a result of 6 copy data[0..5] into b[4..9].
		byte[] data = b;
		if (off > 0) {
			data =  new byte[len];
		}

		try {
			if (firstRead) {
				int ret = manager.b(conn, data, len, timeout);
				firstRead = ret < 0;
				if (off > 0 && ret > 0) {
					System.arraycopy(data, 0, b, off, ret);
				}				
				return ret;
			} else {
				int ret = manager.b(conn, data, len, 30000);
				firstRead = ret < 0;
				if (off > 0 && ret > 0) {
					System.arraycopy(data, 0, b, off, ret);
				}
				return ret;
			}
		} catch (Exception e) {
			throw new IOException(e.getMessage());	
		}

	}

	/**
	 * InputStream.available() returns 0, so callers cannot learn what is buffered.
	 */
	public int available() throws IOException {
		return super.available();
	}

	/**
	 * Only drops the reference, so later reads throw SocketException while the socket and its
	 * connection stay open.
	 */
	public void close() {
		socket = null;
	}

	protected void finalize() throws Throwable {
		super.finalize();
		socket = null;
	}

}
