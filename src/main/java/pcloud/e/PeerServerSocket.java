/*
 * Exposes a ServerSocket whose accept() hands out PeerSocket objects built from peer callbacks
 * instead of OS-level connections. The constructor passes this object to manager.a, and close()
 * passes null to the same method. Between those two calls, each call of a(peer, newConnid,
 * connType) wraps the peer into an open PeerSocket and puts it on a queue, and accept() takes
 * sockets from that queue. bind does nothing, getLocalPort reports a fixed port, and most other
 * methods defer to ServerSocket.
 */
package pcloud.e;

import com.msc.seclib.PeerInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.ServerSocketChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.e.b.f;
import pcloud.e.b.g;

public class PeerServerSocket extends ServerSocket implements f {
	private static Logger log = LoggerFactory.getLogger(PeerServerSocket.class);
	private g manager;
	/**
	 * A LinkedBlockingQueue with no capacity given is bounded only by Integer.MAX_VALUE, so put()
	 * in a() does not wait on a slow accept().
	 */
	private BlockingQueue<PeerSocket> queue;

	public PeerServerSocket() throws IOException {
		queue = new LinkedBlockingQueue<PeerSocket>();
		manager = g.a();
		// The queue is created before this line, so a() always finds it ready.
		manager.a(this);
		log.debug("CallbackRegistered!");
	}

	public Socket accept() {
		try {
			// Waits until the callback queues a socket, looking every 100 ms whether close() was
			// called. After close, or if the wait fails on interrupt, this returns null, so callers
			// must handle null. An interrupt is logged and stays set on the thread.
			while (!isClosed()) {
				PeerSocket socket = queue.poll(100, TimeUnit.MILLISECONDS);
				if (socket != null) {
					return socket;
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			Thread.currentThread().interrupt();
		}
		return null;
	}

	/**
	 * Binding does nothing, so isBound() keeps the answer of a ServerSocket made with the
	 * no-argument constructor, which is false.
	 */
	public void bind(SocketAddress endpoint) {
		// empty
	}

	public void bind(SocketAddress endpoint, int backlog) {
		// empty
	}

	public void close() throws IOException {
		// Passing null comes before super.close(), which sets the flag that isClosed() reads; a
		// waiting accept() then leaves its loop within about 100 ms.
		manager.a(null);
		super.close();
	}

	public ServerSocketChannel getChannel() {
		return super.getChannel();
	}

	public InetAddress getInetAddress() {
		return super.getInetAddress();
	}

	public int getLocalPort() {
		// The value is fixed and does not depend on bind or on the 8080 port given to the sockets
		// made in a().
		return 30000;
	}

    public SocketAddress getLocalSocketAddress() {
    	return super.getLocalSocketAddress();
    }

    public synchronized int getReceiveBufferSize() throws SocketException {
    	return super.getReceiveBufferSize();
    }

    public boolean getReuseAddress() throws SocketException {
    	return super.getReuseAddress();
    }

    public synchronized int getSoTimeout() throws IOException {
    	return super.getSoTimeout();
    }

    public boolean isBound() {
    	return super.isBound();
    }

    public boolean isClosed() {
    	return super.isClosed();
    }
    
    public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
    	super.setPerformancePreferences(connectionTime, latency, bandwidth);
    }
    
    public synchronized void setReceiveBufferSize(int size) throws SocketException {
    	super.setReceiveBufferSize(size);
    }
    
	public void setReuseAddress(boolean on) throws SocketException {
		super.setReuseAddress(on);
	}

	public synchronized void setSoTimeout(int timeout) throws SocketException {
		super.setSoTimeout(timeout);
	}

	/**
	 * Returns 0 once the socket is queued, or -1 on any failure. Example: a peer with group id
	 * "g1", peer id "p9" and newConnid 7 gives new PeerSocket("g1", "p9", 8080, 7), so the group
	 * id becomes the appId argument and the peer id becomes the remote peer id.
	 */
	@Override
	public final int a(PeerInfo peer, int newConnid, char connType) {
		PeerSocket socket = null;

		try {
			log.debug("CallbackReceived! ");

			socket = new PeerSocket(peer.getGroup_id(), peer.getPeer_id(), 8080, newConnid);
			queue.put(socket);

			// connType is cast to int so the log shows the numeric code rather than the character.
			log.info("PeerID: " + peer.getPeer_id() + ", conn_id: " + newConnid + ", conn_type: " + (int) connType);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			if (socket != null) {
				// The socket was built open, so close() here passes its connection to manager.a
				// with outgoing set to false.
				socket.close();
			}
			return -1;
		}  
		
		return 0;
	}

}
