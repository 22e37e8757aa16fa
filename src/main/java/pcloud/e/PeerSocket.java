/*
 * A Socket whose data goes through a connection object of type b and the manager g rather than
 * through the OS socket. Outgoing sockets are built from an address and a port, and stay closed
 * until resolveConnection() splits that address and gets a connection from manager.a. Incoming
 * sockets, as built by PeerServerSocket, create their own connection with a remote peer id and
 * connection id and are open at once. The closed flag, read under lock, drives isConnected,
 * isInputShutdown and isOutputShutdown, and both streams check it on every call. connect, bind,
 * SO_LINGER, urgent data and OOBInline throw, while most other options defer to java.net.Socket.
 */
package pcloud.e;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.e.b.b;
import pcloud.e.b.g;

public final class PeerSocket extends Socket {

	/**
	 * Log output goes under the logger name of g, not of this class.
	 */
	private static Logger log = LoggerFactory.getLogger(g.class);
	
	/**
	 * Starts true; only the four-argument constructor and resolveConnection() set it to false, and
	 * close() sets it back.
	 */
	private boolean closed = true;
	/**
	 * Guards closed; close() holds both this object's monitor and this lock.
	 */
	private Object lock = new Object();

	private String groupId;
	/**
	 * Passed to manager.a in resolveConnection(); the incoming constructor always sets 8080.
	 */
	private int port = 0;

	private g manager;
	b connection;

	private SocketInputStream inputStream;
	private SocketOutputStream outputStream;
	
	private boolean outgoing = false;
	
	/**
	 * Default wait in milliseconds that each stream copies when it is created, so a later
	 * setSoTimeout does not change a stream that already exists.
	 */
	private int timeout = 60000;

	/**
	 * Leaves connection null and the socket closed until resolveConnection() succeeds. Only
	 * sockets built here count as outgoing, which changes close().
	 */
	public PeerSocket(String groupId, int port) throws IOException {
		manager = g.a();
		this.groupId = groupId;
		this.port = port;
		this.outgoing = true;
	}
	
	/**
	 * The second argument becomes both groupId and the remote peer id; the port argument is not
	 * stored.
	 */
	public PeerSocket(String appId, String groupId, int port, int newConId) {
		manager = g.a();
		connection = new b(appId);
		connection.setRemote_peer_id(groupId);
		connection.setConn_id(newConId);
		this.groupId = groupId;
		this.closed = false;
		this.port = 8080;
		this.outgoing = false;
	}

	/**
	 * Leaves manager, connection and groupId null and closed set to true.
	 */
	private PeerSocket() {
		
	}

	@Override
	public void connect(SocketAddress addr) throws IOException {
		throw new IOException("지원하지 않아 사용할 수 없는 함수입니다.");
	}
	
	@Override
	public void connect(SocketAddress addr, int timeout) throws IOException {
		throw new IOException("지원하지 않아 사용할 수 없는 함수입니다.");
	}
	
	/**
	 * Example: groupId "app.sub.peer7:x" gives "app.sub.peer7" before the first colon, its last
	 * dot at index 7, appId "app.sub" and peerId "peer7". That part needs a dot; with none,
	 * substring(0, -1) throws StringIndexOutOfBoundsException, and a trailing dot gives an empty
	 * peerId and the IOException below.
	 */
	public void resolveConnection() throws IOException {
		// This local value shadows the timeout field and goes only to manager.a, not to the
		// streams.
		int timeout = 15000;
		
		String[] ntclParts = this.groupId.split(":");
		int indexAtDots = ntclParts[0].lastIndexOf('.');
		String appId = ntclParts[0].substring(0, indexAtDots);
		String peerId = ntclParts[0].substring(indexAtDots + 1);
		if (peerId == null || peerId.isEmpty()) {
			throw new IOException ("Invalid ntcl address - group id is null");
		}
		connection = manager.a(peerId, appId, this.port, timeout);
		// Reached only if manager.a returned; if it throws, the socket stays closed.
		this.closed = false;
	}
	
	@Override
	public void bind(SocketAddress bindpoint) throws IOException {
		throw new IOException("지원하지 않아 사용할 수 없는 함수입니다.");
	}
	
	/**
	 * The getters below defer to java.net.Socket, which this object never connects or binds, so
	 * they report unconnected values such as a null address and port 0.
	 */
	@Override
	public InetAddress getInetAddress() {
		return super.getInetAddress();
	}

	@Override
	public InetAddress getLocalAddress() {
		return super.getLocalAddress();
	}

	@Override
	public int getPort() {
		return super.getPort();
	}
	
	@Override
	public int getLocalPort() {
		return super.getLocalPort();	
	}
	
	@Override
	public SocketAddress getRemoteSocketAddress() {
		return super.getRemoteSocketAddress();
	}
	
	@Override
	public SocketAddress getLocalSocketAddress() {
		return super.getLocalSocketAddress();
	}
	
	@Override
	public SocketChannel getChannel() {
		return super.getChannel();
	}
	
	@Override
	public InputStream getInputStream() throws IOException {
		if (isClosed())
			throw new SocketException("Socket is closed");
		if (!isConnected())
			throw new SocketException("Socket is not connected");
		if (isInputShutdown())
			throw new SocketException("Socket input is shutdown");
		
		// The stream is created once and cached, so later calls return the same object with the
		// timeout captured on the first call.
		if (inputStream == null) {
			try {
				inputStream = AccessController.doPrivileged(new PrivilegedExceptionAction<SocketInputStream>() {
					public SocketInputStream run() {
								return new SocketInputStream(connection, PeerSocket.this);
							}
					});
				} catch (PrivilegedActionException e) {
					throw (IOException) e.getException();
				}
		}
		return inputStream;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		if(isClosed())
			throw new SocketException("Socket is closed");
		if(!isConnected())
			throw new SocketException("Socket is not connected");
		if(isOutputShutdown())
			throw new SocketException("Socket output is shutdown");
		
		if (outputStream == null) {
			try {
				outputStream = AccessController.doPrivileged(new PrivilegedExceptionAction<SocketOutputStream>() {
					public SocketOutputStream run() {
								return new SocketOutputStream(connection, PeerSocket.this);
							}
					});
				} catch (PrivilegedActionException e) {
					throw (IOException) e.getException();
				}
		}
		return outputStream;		
	}
	
	@Override
	public void setTcpNoDelay(boolean on) throws SocketException {
		super.setTcpNoDelay(on);
	}
	
	@Override
	public boolean getTcpNoDelay() throws SocketException {
		return super.getTcpNoDelay();
	}
	
	@Override
	public void setSoLinger(boolean on, int linger) throws SocketException {
		throw new SocketException("지원하지 않아 사용할 수 없는 함수입니다.");
	}
		
	@Override
	public int getSoLinger() throws SocketException {
		throw new SocketException("지원하지 않아 사용할 수 없는 함수입니다.");
	}
	
	@Override
	public void sendUrgentData(int value) throws IOException {
		throw new IOException("지원하지 않아 사용할 수 없는 함수입니다.");
	}
	
	@Override
	public void setOOBInline(boolean on) throws SocketException {
		throw new SocketException("지원하지 않아 사용할 수 없는 함수입니다.");
	}
	
	@Override
	synchronized public void setSoTimeout(int timeout) {
		if (timeout > 0)
			this.timeout = timeout;
	}

	@Override
	synchronized public int getSoTimeout() {
		return this.timeout;
	}

	@Override
	synchronized public void setSendBufferSize(int size) throws SocketException {
		super.setSendBufferSize(size);
	}

	@Override
	synchronized public int getSendBufferSize() throws SocketException {
		return super.getSendBufferSize();
	}

	@Override
	synchronized public void setReceiveBufferSize(int size)
			throws SocketException {
		super.setReceiveBufferSize(size);
	}

	@Override
	synchronized public int getReceiveBufferSize() throws SocketException {
		return super.getReceiveBufferSize();
	}

	@Override
	public void setKeepAlive(boolean on) throws SocketException {
		super.setKeepAlive(on);
	}

	@Override
	public void setTrafficClass(int tc) throws SocketException {
		super.setTrafficClass(tc);
	}
	
	@Override
	public int getTrafficClass() throws SocketException {
		return super.getTrafficClass();
	}
	
	@Override
	public void setReuseAddress(boolean on) throws SocketException {
		super.setReuseAddress(on);
	}
	
	@Override
	public boolean getReuseAddress() throws SocketException {
		return super.getReuseAddress();
	}
	
	@Override
	synchronized public void close() {
		synchronized (lock) {
			// Later calls return here, and so does an outgoing socket that was never resolved,
			// since closed starts true.
			if (isClosed()) {
				return;
			}
			
			// Only outgoing sockets with a connection take this step. A true result is logged with
			// the connection id and type before connection.c() runs.
			if (this.outgoing && connection != null) {
				byte[] dummy = new byte[10];
				if (manager.a(this.connection, dummy, dummy.length, 100)) {
					log.info(" Close - recv buffer not cleared : " + connection.getConn_id() + ", Type: " + (int) connection.getConn_type());
					connection.c();
				}
			}
			// Every open socket, incoming or outgoing, reaches this call; if it throws, closed
			// stays false.
			manager.a(this.connection, this.outgoing);
			closed = true;
		}		
	}
	
	/**
	 * Shutting down one direction does nothing; the streams keep working until close().
	 */
	@Override
	public void shutdownInput() {
		return;
	}
	
	@Override
	public void shutdownOutput() {
		return;
	}
	
	@Override
	public String toString() {
		return super.toString();
	}

	/**
	 * Connected means only "not closed", so an unresolved outgoing socket reports false.
	 */
	@Override
	public boolean isConnected() {
		if (!isClosed())
			return true;
		
		return false;
	}

	@Override
	public boolean isBound() {
		return super.isBound();
	}

	@Override
	public boolean isClosed() {
		synchronized(lock) {
			return closed;
		}
	}

	@Override
	public boolean isInputShutdown() {
		return isClosed();
	}

	@Override
	public boolean isOutputShutdown() {
		return isClosed();
	}

	@Override
	public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
		super.setPerformancePreferences(connectionTime, latency, bandwidth);
	}
	
	/**
	 * Returns null for an outgoing socket until resolveConnection() has set the connection.
	 */
	public String getRemoteId() {
		if (connection != null) {
			return connection.a();
		}
		
		return null;
	}
	
}
