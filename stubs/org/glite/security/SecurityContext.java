/*
 * Stand-in for gLite's security library (org.glite.security), which no registry serves.
 * Holds only what SecurityUtil uses: the client's certificate chain of the current thread.
 */
package org.glite.security;

import java.security.cert.X509Certificate;

/**
 * Security context of the request handled by the current thread.
 */
public class SecurityContext {

    private static ThreadLocal current = new ThreadLocal();

    private X509Certificate[] clientCertChain;

    /**
     * Creates a context holding the client's certificate chain, client's own certificate first.
     */
    public SecurityContext(X509Certificate[] clientCertChain) {
        this.clientCertChain = clientCertChain;
    }

    /**
     * Returns the context of the current thread, or null if none was set.
     */
    public static SecurityContext getCurrentContext() {
        return (SecurityContext)current.get();
    }

    /**
     * Makes the given context the current one for this thread.
     */
    public static void setCurrentContext(SecurityContext context) {
        current.set(context);
    }

    /**
     * Returns the client's certificate chain, client's own certificate first.
     */
    public X509Certificate[] getClientCertChain() {
        return clientCertChain;
    }
}
