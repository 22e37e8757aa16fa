package pcloud.e;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import pcloud.e.a.a.NtclHttpClient;

/**
 * Example of the caller's part: serves HTTP on a PeerServerSocket and fetches from it with
 * NtclHttpClient. Arguments: an app id, a path, then one or more peer ids.
 */
public final class NtclExample {

	public static void main(String[] args) throws IOException {
		PeerServerSocket server = new PeerServerSocket();
		serve(server);
		NtclHttpClient client = new NtclHttpClient();
		for (int i = 2; i < args.length; i++) {
			String url = NtclHttpClient.buildUrl(args[0], args[i], args[1], "?n=" + (i - 2));
			System.out.println(url);
			try {
				HttpResponse response = client.execute(new HttpGet(url));
				System.out.println(response.getStatusLine());
				System.out.println(EntityUtils.toString(response.getEntity()));
			} catch (IOException e) {
				System.out.println("Error: " + e.getMessage());
			}
		}
		client.getConnectionManager().shutdown();
		server.close();
	}

	/**
	 * Answers, on a daemon thread, each socket that accept() hands out, until accept() returns
	 * null.
	 */
	static void serve(final PeerServerSocket server) {
		Thread thread = new Thread() {
			public void run() {
				Socket socket;
				while ((socket = server.accept()) != null) {
					answer((PeerSocket) socket);
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Reads the request head and answers with a body that names the remote peer id and the request
	 * line.
	 */
	private static void answer(PeerSocket socket) {
		try {
			InputStream in = socket.getInputStream();
			StringBuilder head = new StringBuilder();
			int c;
			while (head.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0) {
				head.append((char) c);
			}
			int end = head.indexOf("\r\n");
			String requestLine = end < 0 ? head.toString() : head.substring(0, end);
			byte[] body = ("peer " + socket.getRemoteId() + ": " + requestLine).getBytes("UTF-8");
			OutputStream out = socket.getOutputStream();
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Length: "
					+ body.length + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
			out.write(body);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			socket.close();
		}
	}
}
