/*
 * Tests the example service end to end. @BeforeClass starts the server once on a free port, reads
 * example/request.xml and registers the SAML extension, and every test shares that server and
 * request text. Each test edits the request text; post sends it over HTTPS with a chosen client
 * key store and returns the status and body, and ask checks for 200 and parses the samlp:Response.
 * Key stores and the request file are read relative to the working directory.
 */
package org.pelriria.authz.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLAuthorizationDecisionStatement;
import org.opensaml.SAMLResponse;
import org.opensaml.XML;
import org.pelriria.authz.saml.ObligatedAuthorizationDecisionStatement;
import org.pelriria.authz.saml.SAMLExtensionInit;
import org.pelriria.authz.saml.XACMLObligation;
import org.w3c.dom.Element;

/**
 * The example service in its host, over HTTPS with client certificates.
 */
public class ExampleServerTest {

    static final String KEYS = "src/test/resources/";
    /**
     * Password of every key store under KEYS; start gets the same one as a string.
     */
    static final char[] PASSWORD = "changeit".toCharArray();
    /**
     * Marker in the request text: RespondWith elements are inserted just before it, so they
     * precede the query inside samlp:Request.
     */
    static final String QUERY = "<samlp:AuthorizationDecisionQuery";
    static final String STANDARD =
        "<samlp:RespondWith>saml:AuthorizationDecisionStatement</samlp:RespondWith>";
    /**
     * Declares the prefix o itself, since the RespondWith value is a qualified name whose prefix
     * must be in scope.
     */
    static final String OBLIGATED = "<samlp:RespondWith xmlns:o=\"pelriria:authorization:saml\">"
        + "o:ObligatedAuthorizationDecisionStatement</samlp:RespondWith>";

    static Server server;
    static String request;

    @BeforeClass
    public static void start() throws Exception {
        server = ExampleServer.start(KEYS + "server.p12", KEYS + "trust.p12", "changeit", 0);
        request = new String(Files.readAllBytes(Paths.get("example/request.xml")), "UTF-8");
        // Must precede any parsing of a response, so that obligated statements come back as
        // ObligatedAuthorizationDecisionStatement for the casts below.
        SAMLExtensionInit.init();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** Posts the envelope with the client's certificate; returns the HTTP status and body. */
    static Object[] post(String clientKeys, String envelope) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(KEYS + clientKeys), PASSWORD);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(new FileInputStream(KEYS + "trust.p12"), PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext tls = SSLContext.getInstance("TLS");
        // A new TLS context per call lets each test present a different client certificate. The
        // server is trusted through the same trust.p12 it uses itself.
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        int port = ((ServerConnector)server.getConnectors()[0]).getLocalPort();
        HttpsURLConnection c = (HttpsURLConnection)
            new URL("https://127.0.0.1:" + port + "/services/ExampleAuthZService").openConnection();
        c.setSSLSocketFactory(tls.getSocketFactory());
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        c.setRequestProperty("SOAPAction", "\"\"");
        OutputStream out = c.getOutputStream();
        out.write(envelope.getBytes("UTF-8"));
        out.close();
        int status = c.getResponseCode();
        // HttpURLConnection throws from getInputStream on error statuses, so a fault's body is
        // read from getErrorStream.
        InputStream in = status == 200 ? c.getInputStream() : c.getErrorStream();
        // The \A delimiter makes the whole stream one token; an empty body would throw
        // NoSuchElementException.
        return new Object[] {new Integer(status), new Scanner(in, "UTF-8").useDelimiter("\\A").next()};
    }

    /** Posts the sample request with the given RespondWith elements and parses the answer. */
    static SAMLResponse ask(String clientKeys, String respondWiths) throws Exception {
        Object[] answer = post(clientKeys, request.replace(QUERY, respondWiths + QUERY));
        // The body is the failure message, so a SOAP fault's text shows when the status is not
        // 200.
        assertEquals((String)answer[1], new Integer(200), answer[0]);
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Element body = f.newDocumentBuilder().parse(
            new ByteArrayInputStream(((String)answer[1]).getBytes("UTF-8"))).getDocumentElement();
        // Namespace-aware parsing lets the first samlp:Response be found anywhere in the SOAP
        // envelope.
        return new SAMLResponse((Element)body.getElementsByTagNameNS(XML.SAMLP_NS, "Response").item(0));
    }

    static SAMLAuthorizationDecisionStatement statement(SAMLResponse response) {
        SAMLAssertion assertion = (SAMLAssertion)response.getAssertions().next();
        // Only the first assertion and its first statement are looked at; a response without them
        // throws NoSuchElementException.
        return (SAMLAuthorizationDecisionStatement)assertion.getStatements().next();
    }

    @Test
    public void permitWithObligationsForUserAndProxy() throws Exception {
        // proxy2.p12: "CN=proxy, CN=proxy, CN=user, O=Grid" signed by a CA copy of the proxy
        String[] clients = {"user.p12", "proxy.p12", "proxy2.p12"};
        String[] respondWiths = {"", STANDARD + OBLIGATED, OBLIGATED + STANDARD}; // none: both types accepted
        for (int i = 0; i < clients.length; i++) {
            // In case 0, user.p12 sends no RespondWith. In case 1, proxy.p12 accepts the standard
            // type, then the obligated one, and in case 2, proxy2.p12 lists them in the other
            // order. All three must give the same Permit with the FQAN obligation.
            SAMLResponse response = ask(clients[i], respondWiths[i]);
            assertEquals("_req1", response.getInResponseTo());
            // The proxies also get the user's name as recipient, not the proxy certificate's own
            // subject.
            assertEquals("/O=Grid/CN=user", response.getRecipient());
            SAMLAssertion assertion = (SAMLAssertion)response.getAssertions().next();
            assertEquals("ExampleAuthZService", assertion.getIssuer());
            // the two times are read one after the other: compare whole seconds
            assertEquals(10 * 60,
                (assertion.getNotOnOrAfter().getTime() - assertion.getNotBefore().getTime()) / 1000);
            // The cast itself checks that the obligated statement type was chosen in all three
            // cases.
            ObligatedAuthorizationDecisionStatement stmt =
                (ObligatedAuthorizationDecisionStatement)statement(response);
            assertEquals("Permit", stmt.getDecision());
            XACMLObligation obligation = (XACMLObligation)stmt.getObligations().next();
            assertEquals("FQAN", obligation.getAttributeId());
            assertEquals("/examplevo/Role=member", obligation.getValue());
        }
    }

    @Test
    public void obligationsDroppedForStandardStatementOnly() throws Exception {
        SAMLAuthorizationDecisionStatement stmt = statement(ask("user.p12", STANDARD));
        assertFalse(stmt instanceof ObligatedAuthorizationDecisionStatement);
        // Asking for the standard statement alone gives no obligations and an Indeterminate
        // decision instead of Permit.
        assertEquals("Indeterminate", stmt.getDecision());
    }

    @Test
    public void requestDeniedWithoutStandardStatement() throws Exception {
        String answer = (String)post("user.p12", request.replace(QUERY, OBLIGATED + QUERY))[1];
        // Accepting only the obligated type gives a RequestDenied status and no assertion at all.
        assertTrue(answer, answer.indexOf("Value=\"samlp:RequestDenied\"") != -1);
        assertEquals(-1, answer.indexOf("Assertion"));
    }

    @Test
    public void faultForBodyWithoutSAMLRequest() throws Exception {
        // Cuts from the start of samlp:Request up to the closing SAMLRequest tag, leaving the SOAP
        // body's SAMLRequest element empty.
        String empty = request.substring(0, request.indexOf("<samlp:Request"))
            + request.substring(request.indexOf("</SAMLRequest>"));
        Object[] answer = post("user.p12", empty);
        assertEquals(new Integer(500), answer[0]);
        assertTrue((String)answer[1], ((String)answer[1]).indexOf("Service unable to respond to request!") != -1);
    }
}
