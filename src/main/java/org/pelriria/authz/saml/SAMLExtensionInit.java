/*
 * Registers the obligated statement's element name with OpenSAML's statement factory, so that
 * parsing such an element builds an ObligatedAuthorizationDecisionStatement by class name. It must
 * run before any response holding one is parsed.
 */
package org.pelriria.authz.saml;

import javax.xml.namespace.QName;

import org.opensaml.SAMLStatement;

/**
 * Registers the project's SAML extensions with OpenSAML.
 */
public class SAMLExtensionInit {

    /**
     * Makes OpenSAML build an ObligatedAuthorizationDecisionStatement when it parses one.
     * Calling it again registers the same statement again, which changes nothing.
     */
    public static void init() {
        SAMLStatement.regFactory(new QName(ObligatedAuthorizationDecisionStatement.NAMESPACE,
                                           ObligatedAuthorizationDecisionStatement.ELEMENT),
                                 ObligatedAuthorizationDecisionStatement.class.getName());
    }
}
