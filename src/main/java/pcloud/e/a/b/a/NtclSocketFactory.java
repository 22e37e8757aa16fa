package pcloud.e.a.b.a;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpHost;
import org.apache.http.annotation.Immutable;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.SchemeSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import pcloud.e.PeerSocket;
import pcloud.e.b.j;

/**
 * Socket factory for the ntcl scheme. Sockets come from openSocket and are set up by
 * configureSocket rather than through createSocket.
 */
@Immutable
public final class NtclSocketFactory implements
SchemeSocketFactory {

 
    /**
     * Port registered for the ntcl scheme.
     */
    public final static int PORT = 30000;

    /**
     * The scheme covered by this factory.
     */
    public final static String SCHEME = "ntcl";

    public static NtclSocketFactory create() {
        return new NtclSocketFactory();
    }

    /**
     * Not used; sockets are opened through {@link #openSocket openSocket}.
     *
     * @return always <code>null</code>
     */
    public final Socket createSocket(HttpParams params) {
        return null;
    }

    /**
     * Opens a socket to the target host.
     *
     * @param target     the host to connect to
     * @return the opened socket
     * @throws IOException if the socket could not be opened
     */
    public static Socket openSocket(HttpHost target) throws IOException {
        // Host name and port are passed as given. A target without an explicit port passes -1.
        return new PeerSocket(target.getHostName(), target.getPort());
    }
    public final Socket connectSocket(Socket socket,
                                      InetSocketAddress remote,
                                      InetSocketAddress local,
                                      HttpParams params) throws IOException {
        if (remote == null) {
            throw new IllegalArgumentException
                    ("Remote address may not be null");
        }
        if (params == null) {
            throw new IllegalArgumentException
                    ("HTTP parameters may not be null");
        }
        // createSocket always returns null, so a socket must be supplied by the caller.
        if (socket == null) {
            throw new IOException("not used function.");
        }
        if (local != null) {
            socket.setReuseAddress(HttpConnectionParams.getSoReuseaddr(params));
            socket.bind(local);
        }

        int timeout = HttpConnectionParams.getConnectionTimeout(params);
        int sotimeout = HttpConnectionParams.getSoTimeout(params);

        try {
            // The read timeout is set before connecting. A value of 0 for either timeout means
            // waiting indefinitely.
            socket.setSoTimeout(sotimeout);
            socket.connect(remote, timeout);
        } catch (SocketTimeoutException ex) {
            // Reported as ConnectTimeoutException so HttpClient treats it as a connect timeout
            // rather than a read timeout.
            throw new ConnectTimeoutException("Connect to " +
                    remote.getHostName() + "/" + remote.getAddress() +
                    " timed out");
        }
        return socket;
    }

    public static Socket configureSocket(Socket socket, HttpParams params) throws IOException {

        int sotimeout = HttpConnectionParams.getSoTimeout(params);
        try {
            socket.setSoTimeout(sotimeout);
            // A socket that is not a PeerSocket fails this cast with ClassCastException, which is not
            // caught here.
            PeerSocket sock = (PeerSocket) socket;
            sock.resolveConnection();
        } catch (j ex) {
            throw ex;
        } catch (SocketException ex) {
            throw ex;
        } catch (SocketTimeoutException ex) {
            // Wrapped in a plain IOException, so callers catching SocketTimeoutException will not
            // match it.
            throw new IOException(ex);
        } catch (IOException ex) {
            throw ex;
        }

        return socket;
    }

    /**
     * Checks whether a socket connection is secure.
     * This factory creates plain socket connections
     * which are not considered secure.
     *
     * @param socket the connected socket
     * @return <code>false</code>
     * @throws IllegalArgumentException if the argument is invalid
     */
    public final boolean isSecure(Socket socket)
            throws IllegalArgumentException {
        if (socket == null) {
            throw new IllegalArgumentException
                    ("Socket may not be null.");
        }

        if (socket.isClosed()) {
            throw new IllegalArgumentException("Socket is closed.");
        }
        return false;
    }

}
