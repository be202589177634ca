/*
 * Starts the example service. main reads its four arguments and blocks on the server that start
 * returns, while tests call start directly and keep the Server to read its port and stop it. start
 * wires a TLS context into a connector and an Axis servlet context into the server before starting
 * it.
 */
package org.pelriria.authz.service;

import org.apache.axis.transport.http.AxisServlet;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Runs the example service in Axis on Jetty, over HTTPS with client authentication.
 * Arguments: keystore truststore password port. Run from the project's folder, which holds
 * example/webapp/WEB-INF/server-config.wsdd.
 */
public class ExampleServer {

    public static void main(String[] args) throws Exception {
        // join blocks until the server stops; fewer than four arguments throw
        // ArrayIndexOutOfBoundsException before anything starts.
        start(args[0], args[1], args[2], Integer.parseInt(args[3])).join();
    }

    /**
     * Starts the server on 127.0.0.1 at the given port (0 for a free one), with Axis serving
     * /services/*. The server requires a client certificate that the truststore trusts.
     */
    public static Server start(String keyStore, String trustStore, String password, int port)
        throws Exception {
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(keyStore);
        ssl.setKeyStorePassword(password);
        ssl.setTrustStorePath(trustStore);
        ssl.setTrustStorePassword(password);
        // Need, not want: a client without a certificate the truststore accepts fails the TLS
        // handshake. The one password opens both stores.
        ssl.setNeedClientAuth(true);

        // SecureRequestCustomizer puts the client's chain into the servlet request
        HttpConfiguration https = new HttpConfiguration();
        https.addCustomizer(new SecureRequestCustomizer());
        Server server = new Server();
        ServerConnector connector =
            new ServerConnector(server, ssl, new HttpConnectionFactory(https));
        connector.setHost("127.0.0.1");
        // With port 0 the system picks a free port when the server starts;
        // ServerConnector.getLocalPort then gives the real one.
        connector.setPort(port);
        server.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler();
        context.setResourceBase("example/webapp");
        context.addServlet(AxisServlet.class, "/services/*");
        server.setHandler(context);
        server.start();
        return server;
    }
}
