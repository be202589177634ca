/*
 * Stand-in for gLite's security library (org.glite.security.util.axis), which no registry serves.
 * Fills the current SecurityContext from the TLS client chain of the Axis request.
 */
package org.glite.security.util.axis;

import java.security.cert.X509Certificate;

import javax.servlet.ServletRequest;

import org.apache.axis.MessageContext;
import org.apache.axis.transport.http.HTTPConstants;
import org.glite.security.SecurityContext;

/**
 * Initializes the security context of the current Axis request.
 */
public class InitSecurityContext {

    /**
     * Reads the client's certificate chain from the servlet request of the current Axis
     * MessageContext and makes a SecurityContext holding it the current one for this thread.
     */
    public static void init() {
        ServletRequest request = (ServletRequest)MessageContext.getCurrentContext()
            .getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
        X509Certificate[] chain = (X509Certificate[])request
            .getAttribute("javax.servlet.request.X509Certificate");
        SecurityContext.setCurrentContext(new SecurityContext(chain));
    }
}
