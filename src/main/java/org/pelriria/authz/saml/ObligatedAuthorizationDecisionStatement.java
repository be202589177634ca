package org.pelriria.authz.saml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.opensaml.SAMLAuthorizationDecisionStatement;
import org.opensaml.SAMLException;
import org.opensaml.SAMLSubject;
import org.opensaml.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An AuthorizationDecisionStatement that also carries XACML obligations. It is written as the
 * element {pelriria:authorization:saml}ObligatedAuthorizationDecisionStatement holding what the
 * standard statement holds, followed by one XACML Obligation element per obligation.
 */
public class ObligatedAuthorizationDecisionStatement
    extends SAMLAuthorizationDecisionStatement {

    /** Namespace of the statement's element. */
    public static final String NAMESPACE = "pelriria:authorization:saml";
    /** Local name of the statement's element. */
    public static final String ELEMENT = "ObligatedAuthorizationDecisionStatement";
    /** Namespace of the Obligation and AttributeAssignment elements. */
    public static final String XACML_NS = "urn:oasis:names:tc:xacml:1.0:policy";

    /**
     * Has no initializer: Java runs field initializers after super(...) returns, so one here would
     * discard what fromDOM stores if the superclass constructor calls it.
     */
    protected ArrayList obligations; // of XACMLObligation

    /**
     * Builds a statement as SAMLAuthorizationDecisionStatement does, carrying the given
     * XACMLObligations besides.
     */
    public ObligatedAuthorizationDecisionStatement(SAMLSubject subject,
                                                   String resource,
                                                   String decision,
                                                   Collection actions,
                                                   Collection evidence,
                                                   Collection obligations)
        throws SAMLException {
        super(subject, resource, decision, actions, evidence);
        // Copied, so later changes to the caller's collection do not alter the statement.
        this.obligations = new ArrayList(obligations);
    }

    /**
     * Reads a statement from its DOM element.
     */
    public ObligatedAuthorizationDecisionStatement(Element e) throws SAMLException {
        super(e);
    }

    public void fromDOM(Element e) throws SAMLException {
        super.fromDOM(e);
        obligations = new ArrayList();
        // Only direct children in the XACML namespace are read. Only the first AttributeAssignment
        // of each Obligation is read, since XACMLObligation holds a single assignment.
        Element o = XML.getFirstChildElement(e, XACML_NS, "Obligation");
        while (o != null) {
            Element a = XML.getFirstChildElement(o, XACML_NS, "AttributeAssignment");
            obligations.add(new XACMLObligation(o.getAttributeNS(null, "ObligationId"),
                                                a.getAttributeNS(null, "AttributeId"),
                                                a.getTextContent()));
            o = XML.getNextSiblingElement(o, XACML_NS, "Obligation");
        }
    }

    /**
     * Returns the obligations, of XACMLObligation type.
     */
    public Iterator getObligations() {
        return obligations.iterator();
    }

    protected Element buildRoot(Document doc, boolean xmlns) {
        Element e = doc.createElementNS(NAMESPACE, "oblig:" + ELEMENT);
        e.setAttributeNS(XML.XMLNS_NS, "xmlns:oblig", NAMESPACE);
        e.setAttributeNS(XML.XMLNS_NS, "xmlns:xacml", XACML_NS);
        if (xmlns) {
            e.setAttributeNS(XML.XMLNS_NS, "xmlns", XML.SAML_NS);
        }
        return e;
    }

    public Node toDOM(Document doc, boolean xmlns) throws SAMLException {
        // The obligations are appended only when the standard content is (re)built.
        boolean rebuilt = (root == null || dirty);
        Element e = (Element)super.toDOM(doc, xmlns);
        if (rebuilt) {
            Iterator i = obligations.iterator();
            while (i.hasNext()) {
                XACMLObligation obligation = (XACMLObligation)i.next();
                // For example ("pelriria:authorization:fqan", "FQAN", "/examplevo/Role=member")
                // becomes an xacml:Obligation with that ObligationId. It holds an
                // xacml:AttributeAssignment with AttributeId FQAN and the text
                // /examplevo/Role=member.
                Element o = doc.createElementNS(XACML_NS, "xacml:Obligation");
                o.setAttributeNS(null, "ObligationId", obligation.getObligationId());
                Element a = doc.createElementNS(XACML_NS, "xacml:AttributeAssignment");
                a.setAttributeNS(null, "AttributeId", obligation.getAttributeId());
                a.appendChild(doc.createTextNode(obligation.getValue()));
                o.appendChild(a);
                e.appendChild(o);
            }
        }
        return e;
    }
}
