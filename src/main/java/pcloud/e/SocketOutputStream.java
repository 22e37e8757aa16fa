/*
 * Writes bytes for a PeerSocket through manager.a, always with true as the last argument, after
 * checking on each call that the socket is still open.
 */
package pcloud.e;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;

import pcloud.e.b.b;
import pcloud.e.b.g;

final class SocketOutputStream extends OutputStream {

	private b conn;
	private g manager;
	private PeerSocket socket;
	private int timeout = 60000;

	SocketOutputStream(b conn, PeerSocket socket) {
		manager = g.a();
		this.conn = conn;
		this.timeout = socket.getSoTimeout();
		this.socket = socket;
	}

	public void write(int b) throws IOException {
		if (socket == null || socket.isClosed()) {
			socket = null;
			throw new SocketException("Socket already closed.");
		}
		
		try {
			byte[] data = new byte[1];
			data[0] = (byte) b;
			// A single byte is sent as a one-element array.
			manager.a(conn, data, data.length, true);
		} catch (Exception e) {
			throw new IOException(e.getMessage());	
		}

	}

	public void write(byte[] b) throws IOException {
		this.write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		if (socket == null || socket.isClosed()) {
			socket = null;
			throw new SocketException("Socket already closed.");
		}
		
		if (b == null) {
			throw new NullPointerException();
		}
		// The (off + len) < 0 test catches int overflow: off 10 with len Integer.MAX_VALUE sums to
		// a negative number.
		if (off < 0 || off > b.length || len < 0 ||
				(off + len) > b.length || (off + len) < 0) {
			throw new IndexOutOfBoundsException();
		}
		if (len == 0) {
			return;
		}

		// With off 0, b is passed as is and len limits what is sent; otherwise bytes
		// b[off..off+len-1] are copied, for example b[3..7] for off 3 and len 5.
		byte[] data = b;
		if (off > 0) {
			data = new byte[len];
			System.arraycopy(b, off, data, 0, len);
		}
		
		// Unlike write(int), exceptions from this call are not wrapped and reach the caller as
		// thrown.
		manager.a(conn, data, len, true);
	}

	/**
	 * Only drops the reference; the socket stays open and later writes throw SocketException.
	 */
	public void close() {
		socket = null;
	}

	protected void finalize() throws Throwable {
		super.finalize();
		socket = null;
	}

	/**
	 * OutputStream.flush() does nothing, since each write goes straight to the manager.
	 */
	public void flush() throws IOException {
		super.flush();
	}

}
