package org.pelriria.authz.stubs;

/**
 * Port type of a SAML authorization service: its one operation SAMLRequest.
 */
public interface SAMLRequestPortType extends java.rmi.Remote {

    /** Namespace of the service's own XML types and elements. */
    public static final String NAMESPACE = "pelriria:authorization:service";

    /**
     * Answers the samlp:Request held in the request with a samlp:Response.
     */
    public SAMLResponseType SAMLRequest(SAMLRequestType samlRequestType)
        throws java.rmi.RemoteException;
}
