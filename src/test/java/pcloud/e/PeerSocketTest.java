package pcloud.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URI;

import org.apache.http.params.BasicHttpParams;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pcloud.e.a.a.NtclHttpClient;
import pcloud.e.a.b.a.NtclSocketFactory;
import pcloud.e.b.g;
import pcloud.e.b.j;

public class PeerSocketTest {
	private PeerServerSocket server;

	@Before
	public void open() throws IOException {
		server = new PeerServerSocket();
	}

	@After
	public void close() throws IOException {
		server.close();
	}

	/**
	 * resolveConnection makes the connection, so the returned socket is either connected or this
	 * call threw.
	 */
	private static PeerSocket connect(String address) throws IOException {
		PeerSocket socket = new PeerSocket(address, -1);
		socket.resolveConnection();
		return socket;
	}

	/**
	 * Connects to address with a callback that records the app id and peer id it is asked for,
	 * and refuses.
	 */
	private static String parsed(String address) {
		// A one-element array, because the lambda can only write into an effectively final
		// variable.
		final String[] seen = new String[1];
		g.a().a((peer, connId, connType) -> {
			seen[0] = peer.getGroup_id() + " " + peer.getPeer_id();
			// A negative result makes SecLib.connect close both ends and return -1, so g throws j.
			return -1;
		});
		assertThrows(j.class, () -> connect(address));
		return seen[0];
	}

	@Test
	public void buildUrlGivesTheAddressThatPeerSocketParses() {
		String url = NtclHttpClient.buildUrl("com.example.app", "peer1", "/files", "?n=0");
		assertEquals("com.example.app peer1", parsed(URI.create(url).getHost()));
	}

	@Test
	public void resolveConnectionAddressRules() {
		// "a.b.c:9" gives app id "a.b" and peer id "c": the split is at the last dot, and the ":9"
		// is left out of the peer id.
		assertEquals("a.b c", parsed("a.b.c:9"));
		// An empty peer id after the dot is refused.
		assertThrows(IOException.class, () -> connect("a.:9"));
		// Without a dot the failure is a StringIndexOutOfBoundsException, not an IOException.
		assertThrows(StringIndexOutOfBoundsException.class, () -> connect("abc:9"));
	}

	@Test(timeout = 10000)
	public void acceptsInArrivalOrderAndRefusesAfterClose() throws IOException {
		// Both connections wait unaccepted, and accept hands them out in the order they came.
		connect("app.p1");
		connect("app.p2");
		assertEquals("p1", ((PeerSocket) server.accept()).getRemoteId());
		assertEquals("p2", ((PeerSocket) server.accept()).getRemoteId());
		server.close();
		assertThrows(j.class, () -> connect("app.p3"));
		// accept gives null rather than blocking, which is what stops NtclExample.serve.
		assertNull(server.accept());
	}

	@Test
	public void carriesBytesBothWays() throws IOException {
		PeerSocket client = connect("app.peer");
		PeerSocket accepted = (PeerSocket) server.accept();
		// Offset 2 and length 5 of "--hello" send just "hello".
		client.getOutputStream().write("--hello".getBytes(), 2, 5);
		byte[] buf = new byte[9];
		assertEquals(5, accepted.getInputStream().read(buf, 4, 5));
		assertEquals("hello", new String(buf, 4, 5));
		accepted.getOutputStream().write(200);
		// 200 is the byte -56 when signed; the read masks it with 0xff, so it comes back as 200.
		assertEquals(200, client.getInputStream().read());
	}

	/**
	 * A read that only timed out would also report -1, after the socket's 60 s.
	 */
	@Test(timeout = 10000)
	public void closeEndsTheStreamsAndTheOtherEnd() throws IOException {
		PeerSocket client = connect("app.peer");
		PeerSocket accepted = (PeerSocket) server.accept();
		InputStream in = client.getInputStream();
		accepted.getOutputStream().write(1);
		client.close();
		// The byte written at 439 is still unread, yet a read after close throws instead of
		// returning it.
		assertThrows(SocketException.class, () -> in.read());
		assertThrows(SocketException.class, client::getOutputStream);
		// A second close does not throw.
		client.close();
		assertEquals(-1, accepted.getInputStream().read());
	}

	@Test
	public void refusesSocketOperationsAndKeepsTimeout() {
		PeerSocket socket = new PeerSocket("app", "peer", 0, 0);
		assertThrows(IOException.class, () -> socket.connect(null));
		assertThrows(IOException.class, () -> socket.connect(null, 1));
		assertThrows(IOException.class, () -> socket.bind(null));
		assertThrows(SocketException.class, () -> socket.setSoLinger(true, 1));
		assertThrows(SocketException.class, socket::getSoLinger);
		assertThrows(IOException.class, () -> socket.sendUrgentData(1));
		assertThrows(SocketException.class, () -> socket.setOOBInline(true));
		// Neither 0 nor -1 replaces the timeout set by the first call, so 500 stays.
		socket.setSoTimeout(500);
		socket.setSoTimeout(0);
		socket.setSoTimeout(-1);
		assertEquals(500, socket.getSoTimeout());
	}

	/**
	 * Conn id 0 is no connection, so a read or write that reached the transport would fail.
	 */
	@Test
	public void streamsCheckBounds() throws IOException {
		PeerSocket socket = new PeerSocket("app", "peer", 0, 0);
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		byte[] buf = new byte[4];
		// A zero length at offset 4, the array's length, is allowed and returns 0 without reaching
		// the transport.
		assertEquals(0, in.read(buf, 4, 0));
		out.write(buf, 4, 0);
		assertThrows(NullPointerException.class, () -> in.read(null, 0, 1));
		assertThrows(IndexOutOfBoundsException.class, () -> in.read(buf, -1, 1));
		assertThrows(IndexOutOfBoundsException.class, () -> in.read(buf, 2, 3));
		assertThrows(IndexOutOfBoundsException.class, () -> out.write(buf, 5, 0));
		// 1 + Integer.MAX_VALUE wraps to a negative int, but the write is still refused.
		assertThrows(IndexOutOfBoundsException.class, () -> out.write(buf, 1, Integer.MAX_VALUE));
	}

	@Test
	public void socketFactoryNeedsASocketAndIsNeverSecure() throws IOException {
		NtclSocketFactory factory = NtclSocketFactory.create();
		InetSocketAddress remote = InetSocketAddress.createUnresolved("app.peer", NtclSocketFactory.PORT);
		assertThrows(IOException.class, () -> factory.connectSocket(null, remote, null, new BasicHttpParams()));
		assertFalse(factory.isSecure(new PeerSocket("app", "peer", 0, 0)));
		// A socket built from one address string is refused by isSecure, while one built from
		// separate app id and peer id is reported not secure.
		assertThrows(IllegalArgumentException.class, () -> factory.isSecure(new PeerSocket("app.peer", 0)));
	}
}
