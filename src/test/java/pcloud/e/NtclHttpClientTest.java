package pcloud.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ClientConnectionManagerFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import pcloud.e.a.a.NtclHttpClient;
import pcloud.e.a.b.a.NtclSocketFactory;

public class NtclHttpClientTest {

	public static class Factory implements ClientConnectionManagerFactory {
		/**
		 * Static, so the test can read it after the client built the factory by name; each
		 * newInstance call overwrites it.
		 */
		static SchemeRegistry registry;

		public ClientConnectionManager newInstance(HttpParams params, SchemeRegistry schemes) {
			registry = schemes;
			return new BasicClientConnectionManager(schemes);
		}
	}

	@Test
	public void getReachesAServedPeer() throws IOException {
		PeerServerSocket server = new PeerServerSocket();
		NtclExample.serve(server);
		try {
			String url = NtclHttpClient.buildUrl("com.example.app", "peer1", "/files", "?n=0");
			HttpResponse response = new NtclHttpClient().execute(new HttpGet(url));
			assertEquals(200, response.getStatusLine().getStatusCode());
			// The body is what NtclExample.answer writes: "peer ", the remote id, ": ", then the
			// request line, whose target joins the "/files" and "?n=0" passed to buildUrl.
			assertEquals("peer peer1: GET /files?n=0 HTTP/1.1", EntityUtils.toString(response.getEntity()));
		} finally {
			// After close, accept returns null, which ends the serve thread's loop.
			server.close();
		}
	}

	@Test
	public void getReachesAPlainHttpServer() throws IOException {
		// Port 0 takes any free port; the real one is read back from getAddress.
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", exchange -> {
			// A length of -1 means no response body, which fits a 204.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		http.start();
		try {
			String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort() + "/";
			assertEquals(204, new NtclHttpClient().execute(new HttpGet(url)).getStatusLine().getStatusCode());
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void usesTheConnectionManagerFactoryNamedInParams() {
		NtclHttpClient client = new NtclHttpClient();
		client.getParams().setParameter(ClientPNames.CONNECTION_MANAGER_FACTORY_CLASS_NAME, Factory.class.getName());
		assertTrue(client.getConnectionManager() instanceof BasicClientConnectionManager);
		// registry was set by the getConnectionManager call above.
		assertTrue(Factory.registry.getScheme(NtclSocketFactory.SCHEME).getSchemeSocketFactory() instanceof NtclSocketFactory);

		NtclHttpClient misnamed = new NtclHttpClient();
		misnamed.getParams().setParameter(ClientPNames.CONNECTION_MANAGER_FACTORY_CLASS_NAME, "no.such.Factory");
		// A class name that cannot be loaded is expected to make getConnectionManager throw, not
		// fall back to a default manager.
		assertThrows(IllegalStateException.class, misnamed::getConnectionManager);
	}
}
