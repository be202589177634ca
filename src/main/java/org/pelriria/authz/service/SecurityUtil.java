package org.pelriria.authz.service;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.glite.security.SecurityContext;
import org.glite.security.util.axis.InitSecurityContext;

/**
 * Security utilities.
 */
public class SecurityUtil {
                                                                                
    private static Log log = LogFactory.getLog(SecurityUtil.class);

    /**
     * Returns a DN string of the client.
     */
    public static String retrieveClientDN() {
        try {
	  
            // Must run before getCurrentContext so the context reflects the current request.
            InitSecurityContext.init();
            SecurityContext context = SecurityContext.getCurrentContext();
		
	    X509Certificate[] chain = context.getClientCertChain();
            log.trace("Retrieved chain: "+chain);
            // Element 0 is taken as the client's own certificate. A null or empty chain throws,
            // which becomes the RuntimeException below.
            X509Certificate cert = chain[0];
            if (cert == null) {
                return null;
            }
            String commaDN = cert.getSubjectX500Principal().toString();
            String issuerDN = cert.getIssuerX500Principal().toString();
            // Replacing the subject with the issuer lets a proxy map to the same DN as the
            // certificate that signed it, through each level of delegation up the chain.
            for (int i = 1; isProxyDN(commaDN, issuerDN); i++) {
               // If SubjectX500Principal is its issuer's DN extended by a "proxy" CN,
               // treat it as a proxy certificate and use its issuer's DN instead.
               commaDN = issuerDN;
               issuerDN = i < chain.length ? chain[i].getIssuerX500Principal().toString() : "";
            }

            log.trace("Retrieved DN: "+convertDN(commaDN));
            return convertDN(commaDN);
        } catch (Throwable e) {
            log.error("Failed to retrieve client DN", e);
            throw new RuntimeException("Failed to retrieve client DN: "+e.getMessage());
        }
    }

    /**
     * Returns true if the subject DN consists of the issuer DN with a single
     * additional CN component mentioning "proxy".
     */
    private static boolean isProxyDN(String subjectDN, String issuerDN) {
        // True for subject "CN=proxy, CN=user, O=Grid" with issuer "CN=user, O=Grid". "proxy" is
        // matched case-insensitively, and exactly one extra leading component is allowed.
        String suffix = ", " + issuerDN;
        if (!subjectDN.endsWith(suffix)) {
            return false;
        }
        String first = subjectDN.substring(0, subjectDN.length() - suffix.length());
        return first.startsWith("CN=") && first.indexOf(", ") == -1
            && first.toLowerCase().indexOf("proxy") != -1;
    }

    /** 
     * Convert X500Principal DN string to the slash-separated format,
     * with the components in reverse order.
     */
    private static String convertDN(String commaDN) {
        List pieces = new ArrayList();
        while (commaDN.indexOf(", ") != -1) {
            int pos = commaDN.indexOf(", ");
            pieces.add(commaDN.substring(0,pos));
            commaDN = commaDN.substring(pos+2);
        }
        pieces.add(commaDN);
        Collections.reverse(pieces);
        Iterator iter = pieces.iterator();
        StringBuffer DN = new StringBuffer();
        while(iter.hasNext()) {
            DN.append("/");
            DN.append(iter.next());
        }
        return DN.toString();
    }
    
    
}
