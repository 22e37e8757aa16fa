/*
 * Provides an HTTP client that adds the custom "ntcl" scheme next to plain http on 80 and https on
 * 443, and helps build ntcl URLs. When the client needs a connection manager, it gets one from the
 * factory class named in its params if one is set. Otherwise it uses NtclConnManager, whose
 * operator opens ntcl targets as peer sockets.
 */
package pcloud.e.a.a;

import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ClientConnectionManagerFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

import pcloud.e.a.b.NtclConnManager;
import pcloud.e.a.b.a.NtclSocketFactory;

public final class NtclHttpClient extends DefaultHttpClient {

    private static String DOT = ".";

    public static String buildUrl(String deviceId,
            String namespace, String ntclMethod, String arguments) {
        StringBuilder builder = new StringBuilder();
        builder.append("ntcl://").append(deviceId).append(DOT).append(namespace);
        builder.append(ntclMethod).append(arguments);
        return builder.toString();
    }

    @Override
    protected final ClientConnectionManager createClientConnectionManager() {

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        registry.register(new Scheme("https", 443, SSLSocketFactory.getSocketFactory()));
        registry.register(new Scheme(NtclSocketFactory.SCHEME, NtclSocketFactory.PORT, NtclSocketFactory.create()));

        HttpParams params = getParams();
        // The factory class needs a public no-argument constructor. Reflection failures become
        // unchecked exceptions or errors, because this override declares no checked exceptions.
        String clsName = (String) params.getParameter(ClientPNames.CONNECTION_MANAGER_FACTORY_CLASS_NAME);
        ClientConnectionManagerFactory factory = null;

        if (clsName != null) {
            try {
                Class<?> cls = Class.forName(clsName);
                factory = (ClientConnectionManagerFactory) cls.newInstance();
            } catch (ClassNotFoundException ex) {
                throw new IllegalStateException("Invalid class name: " + clsName);
            } catch (IllegalAccessException ex) {
                throw new IllegalAccessError(ex.getMessage());
            } catch (InstantiationException ex) {
                throw new InstantiationError(ex.getMessage());
            }
        }

        // The registry built above goes to either manager, so a custom factory also receives the
        // ntcl scheme.
        return factory != null ? factory.newInstance(params, registry) : new NtclConnManager(registry);
    }
}
