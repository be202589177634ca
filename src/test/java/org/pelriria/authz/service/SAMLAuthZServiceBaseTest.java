/*
 * Tests SAMLAuthZServiceBase without HTTP. The first test builds by hand a current Axis
 * MessageContext whose servlet request carries the user's certificate. It then calls SAMLRequest
 * on a service whose authorize returns an invalid decision. The second test calls the base's
 * helpers findFQANinSubjectEvidence and locatePermissibleActions directly.
 */
package org.pelriria.authz.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.MessageContext;
import org.apache.axis.message.MessageElement;
import org.apache.axis.server.AxisServer;
import org.apache.axis.transport.http.HTTPConstants;
import org.eclipse.jetty.server.Request;
import org.junit.Test;
import org.opensaml.SAMLAction;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLAttribute;
import org.opensaml.SAMLAttributeStatement;
import org.opensaml.SAMLAuthorizationDecisionStatement;
import org.opensaml.SAMLException;
import org.opensaml.SAMLNameIdentifier;
import org.opensaml.SAMLResponse;
import org.opensaml.SAMLSubject;
import org.opensaml.XML;
import org.pelriria.authz.stubs.SAMLRequestType;
import org.w3c.dom.Element;

/**
 * The base class's answer to a faulty authorize(), and the matching rules of its helpers.
 */
public class SAMLAuthZServiceBaseTest {

    static final String RWEDC = SAMLAction.SAML_ACTION_NAMESPACE_RWEDC;

    /** Answers with an invalid decision and the given issuer and actions. */
    static class FaultyService extends SAMLAuthZServiceBase {
        /**
         * issuer and actions are set before each SAMLRequest call and copied into every decision
         * unchanged.
         */
        String issuer;
        ArrayList actions;

        protected AuthzDecision authorize(SAMLSubject subject, String resource,
                                          Iterator actions, Iterator evidence) {
            AuthzDecision result = new AuthzDecision();
            // Neither Permit, Deny nor Indeterminate; the test expects the answer to carry
            // Indeterminate.
            result.decision = "Maybe";
            result.issuer = issuer;
            result.actions = this.actions;
            return result;
        }
    }

    /** Sets Axis's current MessageContext, as the host does for each request. */
    static class Host extends AxisServer {
        static void setCurrent(MessageContext context) {
            // setCurrentMessageContext is protected in Axis's engine class, so a subclass is the
            // way to reach it from a test.
            setCurrentMessageContext(context);
        }
    }

    @Test
    public void faultyAuthorizeGivesIndeterminate() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream("src/test/resources/user.p12"), "changeit".toCharArray());
        // A Jetty Request with no channel serves only as holder of the servlet attribute below.
        Request http = new Request(null, null);
        // The standard servlet attribute for the TLS client chain, here a chain of just the user's
        // certificate from alias user.
        http.setAttribute("javax.servlet.request.X509Certificate",
                          new X509Certificate[] {(X509Certificate)keys.getCertificate("user")});
        MessageContext context = new MessageContext(null);
        context.setProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST, http);
        Host.setCurrent(context);

        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Element request = (Element)f.newDocumentBuilder().parse("example/request.xml")
            .getElementsByTagNameNS(XML.SAMLP_NS, "Request").item(0);
        SAMLRequestType body = new SAMLRequestType();
        // Wraps the samlp:Request element as the SOAP body would carry it.
        body.set_any(new MessageElement[] {new MessageElement(request)});

        FaultyService service = new FaultyService();
        // Case 0 leaves issuer and actions null and expects the fallbacks Unknown and the
        // requested Read action. Case 1 expects FaultyService and Delete to be kept as returned.
        // Both cases expect Indeterminate.
        String[] issuers = {null, "FaultyService"};
        ArrayList[] actions = {null, list(new SAMLAction(RWEDC, "Delete"))};
        String[] expectedIssuers = {"Unknown", "FaultyService"};
        String[] expectedActions = {"Read", "Delete"};
        for (int i = 0; i < issuers.length; i++) {
            service.issuer = issuers[i];
            service.actions = actions[i];
            SAMLResponse response = new SAMLResponse(
                service.SAMLRequest(body).get_any()[0].getAsDOM());
            SAMLAssertion assertion = (SAMLAssertion)response.getAssertions().next();
            assertEquals(expectedIssuers[i], assertion.getIssuer());
            SAMLAuthorizationDecisionStatement stmt =
                (SAMLAuthorizationDecisionStatement)assertion.getStatements().next();
            assertEquals("Indeterminate", stmt.getDecision());
            assertEquals(expectedActions[i], ((SAMLAction)stmt.getActions().next()).getData());
        }
    }

    static ArrayList list(Object o) {
        // Copied out of the immutable singletonList so callers get a mutable ArrayList.
        return new ArrayList(Collections.singletonList(o));
    }

    static SAMLSubject subject(String qualifier) throws SAMLException {
        // An X.509 subject named /O=Grid/CN=user; only the NameQualifier varies between callers.
        return new SAMLSubject(new SAMLNameIdentifier("/O=Grid/CN=user", qualifier,
                               SAMLNameIdentifier.FORMAT_X509), null, null, null);
    }

    static SAMLAssertion evidence(String issuer, String qualifier, String fqan)
        throws SAMLException {
        // One FQAN attribute in namespace pelriria:authorization with the single value fqan, about
        // subject(qualifier) and issued by issuer.
        SAMLAttribute attribute = new SAMLAttribute("FQAN", "pelriria:authorization",
                                                    null, 0, list(fqan));
        return new SAMLAssertion(issuer, null, null, null, null,
            list(new SAMLAttributeStatement(subject(qualifier), list(attribute))));
    }

    @Test
    public void helpersMatchSubjectsAndActions() throws Exception {
        SAMLAuthZServiceBase service = new FaultyService();
        ArrayList evidence = new ArrayList();
        evidence.add(evidence("OtherVO", "other", "/othervo"));
        evidence.add(evidence("ExampleVO", null, "/examplevo"));
        // The OtherVO evidence is skipped because its subject's NameQualifier "other" differs from
        // the null one of subject(null), so ExampleVO's FQAN and issuer come back.
        SAMLAuthZServiceBase.FQAN fqan =
            service.findFQANinSubjectEvidence(evidence.iterator(), subject(null));
        assertEquals("/examplevo", fqan.data);
        assertEquals("ExampleVO", fqan.issuer);

        SAMLAction read = new SAMLAction(RWEDC, "Read");
        ArrayList requested = new ArrayList();
        requested.add(new SAMLAction("urn:other", "Read"));
        requested.add(read);
        requested.add(new SAMLAction(RWEDC, "Write"));
        // Only the second requested action matches: the first has the right data in another
        // namespace, and Write is not permitted. The expected list holds the requested read
        // instance itself.
        assertEquals(list(read), service.locatePermissibleActions(requested.iterator(),
            list(new SAMLAction(RWEDC, "Read"))));
        // When nothing matches, the result is null, not an empty list.
        assertNull(service.locatePermissibleActions(requested.iterator(),
            list(new SAMLAction(RWEDC, "Delete"))));
    }
}
