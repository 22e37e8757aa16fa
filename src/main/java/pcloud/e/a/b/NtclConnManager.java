/*
 * Behaves as a single-connection manager but supplies NtclConnectionOperator, so that connections
 * to targets on the ntcl scheme open as peer sockets.
 */
package pcloud.e.a.b;

import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.SingleClientConnManager;

public final class NtclConnManager extends SingleClientConnManager {

    public NtclConnManager(SchemeRegistry registry) {
        super(registry);
    }

    @Override
    protected final ClientConnectionOperator createConnectionOperator(SchemeRegistry registry) {
        return new NtclConnectionOperator(registry);
    }
}
