/*
 * Holds one obligation identifier and a single attribute assignment, set once by the constructor
 * and only read afterwards. ExampleAuthZService creates them, and
 * ObligatedAuthorizationDecisionStatement writes and reads them as XML.
 */
package org.pelriria.authz.saml;

/**
 * An XACML obligation with one attribute assignment.
 */
public class XACMLObligation {

    private String obligationId;
    private String attributeId;
    private String value;

    /**
     * Creates the obligation obligationId assigning value to the attribute attributeId.
     */
    public XACMLObligation(String obligationId, String attributeId, String value) {
        this.obligationId = obligationId;
        this.attributeId = attributeId;
        this.value = value;
    }

    public String getObligationId() {
        return obligationId;
    }

    public String getAttributeId() {
        return attributeId;
    }

    public String getValue() {
        return value;
    }
}
