/*
 * Opens client connections. A target whose scheme uses NtclSocketFactory gets a peer socket
 * through that factory's static helpers, which set its timeout and resolve its connection. Targets
 * on other schemes go through the inherited path. Any failure after the socket exists closes it
 * before the exception leaves.
 */
package pcloud.e.a.b;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.http.HttpHost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

import pcloud.e.a.b.a.NtclSocketFactory;
import pcloud.e.b.j;

public final class NtclConnectionOperator extends DefaultClientConnectionOperator {
    public NtclConnectionOperator(SchemeRegistry schemes) {
        super(schemes);
    }

    @Override
    public final void openConnection(OperatedClientConnection conn, HttpHost target, InetAddress local,
                                     HttpContext context, HttpParams params) throws IOException {

        if (conn == null) {
            throw new IllegalArgumentException
                    ("Connection may not be null");
        }
        if (target == null) {
            throw new IllegalArgumentException
                    ("Target host may not be null");
        }
        // local address may be null
        if (params == null) {
            throw new IllegalArgumentException
                    ("Parameters may not be null");
        }
        if (conn.isOpen()) {
            throw new IllegalStateException
                    ("Connection must not be open");
        }

        final Scheme schm = schemeRegistry.getScheme(target.getSchemeName());
        // Schemes registered with another factory, such as http and https, are opened as usual.
        if (!(schm.getSchemeSocketFactory() instanceof NtclSocketFactory)) {
            super.openConnection(conn, target, local, context, params);
            return;
        }
        final NtclSocketFactory sf = (NtclSocketFactory) schm.getSchemeSocketFactory();
        // Host name and port go straight to the peer socket, and no address lookup is done here.
        Socket socket = NtclSocketFactory.openSocket(target);
        // The socket is bound to the connection before the blocking resolve step, so closing or
        // shutting down the connection can reach it meanwhile.
        conn.opening(socket, target);
        try {
            Socket sock = NtclSocketFactory.configureSocket(socket, params);

            // If configuring yields a different socket, the connection is rebound to it so it
            // always tracks the live socket.
            if (socket != sock) {
                socket = sock;
                conn.opening(socket, target);
            }
            prepareSocket(socket, context, params);

            // Reports the connection as not secure, and throws if the socket has already closed.
            conn.openCompleted(sf.isSecure(socket), params);
        } catch (j ex) {

            if (socket != null) {
                socket.close();
            }
            throw ex;

        } catch (ConnectException ex) {

            if (socket != null) {
                socket.close();
            }
            throw new HttpHostConnectException(target, ex);

        } catch (ConnectTimeoutException ex) {

            if (socket != null) {
                socket.close();
            }
            throw ex;

        } catch (IOException ex) {
            if (socket != null) {
                socket.close();
            }
            throw ex;

        } catch (Exception ex) {
            if (socket != null) {
                socket.close();
            }
            throw new IOException("Unknown");
        }
    }
}
