package org.pelriria.authz.service;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import javax.xml.namespace.QName;

import org.apache.axis.message.MessageElement;
import org.apache.log4j.Category;
import org.opensaml.SAMLAction;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLAttribute;
import org.opensaml.SAMLAttributeStatement;
import org.opensaml.SAMLAuthorizationDecisionQuery;
import org.opensaml.SAMLAuthorizationDecisionStatement;
import org.opensaml.SAMLException;
import org.opensaml.SAMLRequest;
import org.opensaml.SAMLResponse;
import org.opensaml.SAMLSubject;
import org.pelriria.authz.saml.ObligatedAuthorizationDecisionStatement;
import org.pelriria.authz.saml.SAMLExtensionInit;
import org.pelriria.authz.saml.SAMLUtil;
import org.pelriria.authz.saml.XACMLObligation;
import org.pelriria.authz.stubs.SAMLRequestPortType;
import org.pelriria.authz.stubs.SAMLRequestType;
import org.pelriria.authz.stubs.SAMLResponseType;
import org.w3c.dom.Element;

/**
 * Implements SAMLRequest operation of a SAML authorization service.
 * 
 * Servies providing useful implementations must be derived from this class.
 *
 */

public abstract class SAMLAuthZServiceBase implements SAMLRequestPortType {
    /**
     * Compared by value against each respondWith QName of the request; a client listing this one
     * may receive the standard statement.
     */
    private static final QName AUTHZ_DECISION_STMT =
        new QName("urn:oasis:names:tc:SAML:1.0:assertion",
                  "AuthorizationDecisionStatement");
    /**
     * Project-specific respondWith that lets the response carry obligations; it gates whether the
     * obligations from authorize() survive.
     */
    private static final QName OBLIG_DECISION_STMT =
        new QName("pelriria:authorization:saml",
                  "ObligatedAuthorizationDecisionStatement");
    /**
     * Assertions are valid from creation time to ten minutes later, e.g. created 12:00,
     * notOnOrAfter 12:10.
     */
    private static final int ASSERTION_VALIDITY_IN_MINUTES = 10;

    static Category log = Category.getInstance(SAMLAuthZServiceBase.class.getName());


    /**
     * Operation in subclasses providing an actual SAML authorization service.
     * The returned AuthzDecision must carry a decision of "Permit", "Deny" or
     * "Indeterminate", a non-empty list of actions and a non-empty issuer.
     * 
     * The following parameters are made available:
     *     SAMLSubject subject           // subject to which decision pertains
     *     String resource               // resource to which access is sought 
     *     Iterator actions              // requested SAMLActions pertaining to resource
     *     Iterator evidence             // list of SAMLAssertion to help establish 
     *                                   // subject's FQAN
     *
     * Obligations (if there are any) must be of XACMLObligation type.
     *
     * Note that clients who do not request ObligatedAuthorizationDecisionStatement
     * will receive a response whose decision is "Indeterminate" if obligations
     * are returned.
     */
    protected abstract AuthzDecision authorize(SAMLSubject subject,
                                               String resource,
                                               Iterator actions,    
                                               Iterator evidence)  
        throws SAMLException;
        
        
    /** 
	 * Processes incoming request and returns response containing
	 * a SAMLAuthorizationDecisionStatement 
	 * (or a SAMLException, if necessary).
	 * 
	 * If the abstract authorize() returns obligations but the client did not
	 * request ObligatedAuthorizationDecisionStatement, the obligations are
	 * discarded and the decision is set to "Indeterminate".
	 */
    public SAMLResponseType SAMLRequest(SAMLRequestType samlRequestType)
        throws RemoteException 
    {													   
        SAMLRequest          request           = null;
        String               requestIssuer     = null;
        SAMLAuthorizationDecisionQuery authzQuery = null;
        boolean              respondWithObligAuthzStmt = false;
        AuthzDecision     response          = null;
        ArrayList            decisionStmts     = null;
        ArrayList            responseAssertions= null;
        SAMLResponseType     samlResponse      = null;

        try {  	
        	// make sure SAML extension is initialized
        	SAMLExtensionInit.init();

        	requestIssuer = SecurityUtil.retrieveClientDN();
			log.debug("Processing incoming SAMLRequest from " + requestIssuer);
			
        	request = processSAMLRequest(samlRequestType);
   			// Runs before authorize() so a client that does not accept the standard statement is
   			// rejected without a decision being computed; the result decides whether obligations
   			// are kept below.
   			respondWithObligAuthzStmt = checkRespondWith(request);
   			
   			authzQuery = extractAuthorizationDecisionQuery(request);
			if (authzQuery != null) {
				log.debug("Extracted authorization decision query"); 
			}
			
			// Call the authorize implementation
			log.debug("Calling implementation of authorize method in the authoirzation service subclass");
			// authzQuery cannot be null here: extractAuthorizationDecisionQuery throws for any
			// other query type.
			response = authorize(authzQuery.getSubject(),
								 authzQuery.getResource(),  
								 authzQuery.getActions(),
								 authzQuery.getEvidence());
    		log.debug("Authorize method returned:" + response.toString());
   			
    		// decision should be legit
    		if ((response.decision == null) ||
    			(!response.decision.equals("Permit") &&
    			 !response.decision.equals("Deny") &&
    			 !response.decision.equals("Indeterminate"))) {
    			throw new Exception("Authorize method did not return valid decision value");
    		}
    					
    		// should contain the actions
			if ((response.actions == null) || response.actions.isEmpty()) {
				throw new Exception("Authorize method did not return any actions");
			}
				    					    	
    		// should contain the issuer
    		if ((response.issuer == null) || (response.issuer.length() == 0)) {
    			throw new Exception("Authorize method did not return issuer value");
    		}
				    		
    		// ObligatedAuthorizationDecisionStatement can only be returned
			// if it was requested by the client; otherwise set decision
			// to "Indeterminate"
    		if (response.obligations != null && !response.obligations.isEmpty()) {
				if (respondWithObligAuthzStmt) {
						// keep the obligations and req. response type matches
				} else {
					// nuke obligations
					response.obligations = null;
					log.warn("Response requires obligations, but the set of " +
							 "client-requested response formats did not include " +
							 "ObligatedAuthoirzationDecisionStatement");
					log.warn("Must return INDETERMINATE, as obligations cannot be " +
							 "conveyed with standard response");
					
					response.decision = "Indeterminate";
				}
			}
							
			log.debug("returning AuthorizationDecisionStatement with decision= " + 
					  response.decision);
			
			decisionStmts = createAuthzDecisionStmt(authzQuery,
													response.decision, 
													response.actions,
													response.obligations);
									
			responseAssertions = createAssertions(response.issuer, decisionStmts);

			// The response is addressed to the client DN and tied to the request by its ID.
			samlResponse = createSAMLResponse(request.getId(),
					  						  requestIssuer,
					  						  responseAssertions, null);
			
			log.debug("Returning response");	
			return samlResponse;
			
        } catch (Exception e) {
        	log.error("ABORT: " + e);
        	log.debug("Exception trace: ", e);
        	
        	// Last ditch attempt to respond with a Decision = "Indeterminate".
        	// Can only succeed if the original request made it past the
			// parsing/extracting a AuthorizationDecisionQuery from it - 
			// otherwise, we won't have enough info to respond...
			try {
				log.debug("Attempting to construct a SAML AuthoirzationDecisionStatement with decision = INDETERMINATE");
				// Whatever authorize() already filled in is reused, but the decision sent is
				// always "Indeterminate" whatever response.decision holds.
				if (response == null) response = new AuthzDecision();
				if (response.actions == null) {
					// With no actions from authorize(), the requested actions are echoed back,
					// since a decision statement needs at least one action.
					response.actions = new ArrayList(1);
					log.debug("don't have actions set so we will duplicate requested actions");
					Iterator ai = authzQuery.getActions();
					while(ai.hasNext()) {
						response.actions.add(ai.next());
					}
				}
				// A non-empty issuer is needed for the assertion, so a placeholder is used.
				if (response.issuer == null) response.issuer = "Unknown";
				
				decisionStmts = createAuthzDecisionStmt(authzQuery,
						"Indeterminate", 
						response.actions,
						null);
				
				responseAssertions = createAssertions(response.issuer, decisionStmts);

				samlResponse = createSAMLResponse(request.getId(),
						  requestIssuer,
						  responseAssertions, null);
				log.error("Responding with SAML AuthorizationDecisionSatement with decision = INDETERMINATE");
				return samlResponse;
				
			} catch (Exception samlExcp) {
				
				log.error("Unable to create a SAML AuthorizationDecisionStatement with decision = INDETERMINATE");
				log.error("Caught exception was: " + samlExcp, samlExcp);
			}

			// if still no good... fail request informatively
			try {
				// Second fallback: a SAML error response with no assertions, giving the client a
				// status instead of a transport fault.
				SAMLException reportedException = new 
				SAMLException(new QName("urn:oasis:names:tc:SAML:1.0:protocol","RequestDenied"), 
				"Please contact the system administrator of this authorization service for more information");
				   
				samlResponse = createSAMLResponse(request.getId(), requestIssuer, null, reportedException);
				log.error("Responding with SAML-Exception response: RequestDenied");
				return samlResponse;
			} catch (Exception samlExcp) {
				log.error("Unable to respond to request");
				log.error("Caught exception was: " + samlExcp, samlExcp);
				// Reached only when neither fallback could build a response.
				throw new RemoteException("Service unable to respond to request!");
			}
        }

    }
    
    /**
	 * Validates input request.  Currently assumes that the only request
	 * supported is SAMLRequest (SAML request protocol).
	 */
	private SAMLRequest processSAMLRequest(SAMLRequestType requestType) 
    throws RemoteException, SAMLException {
	   	log.debug("Validating request type");
		if (requestType == null) {
			throw new RemoteException("Received a null request");
		}
		    				
		/* 
		 * Extract SAMLRequest DOM element from request object.
		 */
		log.debug("Extracting SAMLRequest");
		try {
 			MessageElement [] msgElement =
   				requestType.get_any();
			// Only the first element of the request body is parsed; an empty body makes the index
			// fail, which is wrapped as a RemoteException.
			SAMLRequest returnValue = new SAMLRequest(msgElement[0].getAsDOM());
			if (returnValue == null)  {
				throw new RemoteException("SAMLRequest returned null");
			}
			return returnValue;
		} catch (Exception exp) {
			throw new RemoteException("Error extracting SAML Request object: " + exp);
		}
	}
	
	/**
	 * Returns whether obligations may be sent. With no respondWith elements at all, both statement
	 * types are accepted. Otherwise the standard statement must be listed or the request is
	 * rejected; unrecognized names are ignored.
	 */
	private boolean checkRespondWith(SAMLRequest request) 
	throws RemoteException, SAMLException {
		
		boolean authzDecisionStmtFound = false;
		boolean obligAuthzDecisionStmtFound = false;
		
		Iterator respondWiths = request.getRespondWiths();
		if (!respondWiths.hasNext()) {
			log.debug("No respondWith elements found in request, " +
					  "enabling ObligatedAuthorizationDecisionStatement");
			
			obligAuthzDecisionStmtFound = true;
		} else {
			while (respondWiths.hasNext()) {
				QName respondWith = (QName)respondWiths.next();
				if (respondWith.equals(AUTHZ_DECISION_STMT)) {
					authzDecisionStmtFound = true;
					log.debug("Supported respondWith: " + respondWith.toString());
				}  else if (respondWith.equals(OBLIG_DECISION_STMT)) {
					obligAuthzDecisionStmtFound = true;
					log.debug("Supported respondWith: " + respondWith.toString());
				} else {
					log.debug("Found unrecognized respondWith: " + respondWith.toString());
				}
			}

        	// Standard authorization decision statement must be supported.
			if (!authzDecisionStmtFound) {
				log.debug("Standard SAML AuthorizationDecisionStatement is " + 
						  "not supported by client, aborting");
				throw new RemoteException("Standard SAML AuthorizationDecisionStatement " +
										  "is not supported by client.");
			}
		}
		
		return obligAuthzDecisionStmtFound;
	}
	
	/**
	 * Only authorization decision queries are served; any other query, or none, is rejected.
	 */
	private SAMLAuthorizationDecisionQuery extractAuthorizationDecisionQuery(SAMLRequest request) 
	throws RemoteException, SAMLException {
		Object obj = request.getQuery();
		if (obj instanceof SAMLAuthorizationDecisionQuery) {
			log.debug("FOUND SAMLAuthorizationDecisionQuery: " + obj);
			return (SAMLAuthorizationDecisionQuery)obj;
		} else {
			log.error("Request not supported: " + obj);
			throw new RemoteException("Request not supported.");
		}
	}
	

	private String getRequestUser(SAMLSubject subject) 
 	throws SAMLException {
 		return subject.getNameIdentifier().getName();
 	}
	
	
	 /**
	  * Returns a one-element list. The obligated statement type is used only when obligations are
	  * present, so empty and null obligations give the same plain statement. Evidence is never
	  * copied into the response.
	  */
	 private ArrayList createAuthzDecisionStmt(SAMLAuthorizationDecisionQuery query,
	   								   String decision,
	   								   ArrayList actions,
	   								   ArrayList obligations) 
	 throws SAMLException, CloneNotSupportedException {
			ArrayList samlStmts = new ArrayList(1);
			Object stmt = null;
			// OpenSAML 1.1 won't put an object that already belongs to another (such as the
			// query's subject and actions) into a new statement, so the statement gets copies.
			SAMLSubject subject = (SAMLSubject)query.getSubject().clone();
			ArrayList actionCopies = new ArrayList(actions.size());
			Iterator ai = actions.iterator();
			while (ai.hasNext()) {
				actionCopies.add(((SAMLAction)ai.next()).clone());
			}
			if (obligations == null || obligations.isEmpty()) {
				stmt = new 
				SAMLAuthorizationDecisionStatement(subject,
  						  		 				   query.getResource(),
												   decision,
												   actionCopies,
												   null);
		    } else {
		    		// obligations present, so they are conveyed
		    		// in an obligated statement
		    		stmt = new ObligatedAuthorizationDecisionStatement(subject,
    		    					 			   		   query.getResource(),
			   				  			 			   		   decision,
			   				  			 			   		   actionCopies,
			   				  			 			   		   null,
			   				  			 			   		   obligations);
		    }
		    samlStmts.add(stmt);
    	return samlStmts;
	}
    
    /**
     * returns ArrayList of 1 SAMLAssertion object
     */
	private ArrayList createAssertions(String issuer, ArrayList stmts) 
  	throws SAMLException {
	   	// One assertion wraps all statements, signed by nobody and carrying no conditions besides
	   	// the validity window.
	   	ArrayList assertions = new ArrayList(1);
	   	Calendar notBefore = Calendar.getInstance();
	   	Calendar notAfter = Calendar.getInstance();
	   	notAfter.add(Calendar.MINUTE, ASSERTION_VALIDITY_IN_MINUTES);
	   	SAMLAssertion samlAssertion = new SAMLAssertion(issuer,
       													notBefore.getTime(),
       													notAfter.getTime(),
       													null,
       													null,
       													stmts);
	   	assertions.add(samlAssertion);
	   	return assertions;
	}
	
	/*
   	** Create SAMLResponse object and SAMLResponseType and wrap
   	** the response object in the response type
   	*/
	private SAMLResponseType 
	createSAMLResponse(String inResponseTo, String recipient,
				   	   ArrayList assertions, SAMLException samlException) 
	throws SAMLException {
		SAMLResponseType samlResponse = null;
		// Callers pass either assertions or an exception, never both.
		SAMLResponse response = new SAMLResponse(inResponseTo,
							 				 recipient,
							 				 assertions,
							 				 samlException);
		log.debug("Created SAMLResponse: " + response);
		samlResponse = new SAMLResponseType();
		samlResponse.set_any(new MessageElement[] {
			new MessageElement((Element)response.toDOM())});
		return samlResponse;
		
	}
	
	/*
	 * Extracts FQAN from a SAMLAttributeStatement
	 */
	protected String getFQAN(SAMLAttributeStatement stmt) 
	throws SAMLException {
		String fqan = null;
		
		Iterator attributeIterator = stmt.getAttributes();
		while (attributeIterator.hasNext()) {
			Object attrib = attributeIterator.next();
			if (!(attrib instanceof SAMLAttribute)) continue;

			String attrName =((SAMLAttribute)attrib).getName();
			String attrNamespace = ((SAMLAttribute)attrib).getNamespace();
			log.debug("Found Evidence Attribute:  " + attrName + 
								   " with namespace: " + attrNamespace);

			// Only this exact name and namespace pair counts as an FQAN.
			if (attrName.equals("FQAN") &&
				attrNamespace.equals("pelriria:authorization")) {
				fqan = getAttributeValue((SAMLAttribute)attrib);
		    }
		}
		
		if (fqan != null) {
			log.debug("Found FQAN Attribute: " + fqan);
		} else {
			log.warn("Found unsupported FQAN Attribute (it had no string value!!!)");
		}
		return fqan;
	}
	
	/**
	 * Looks for evidence that corresponds (through SAMLSubject)
	 * to the querySubject. If it is found it extracts the 
	 * FQAN and the issuer of the SAMLAssertion containing
	 * the evidence.
	 */
	protected FQAN findFQANinSubjectEvidence(Iterator evidenceIterator, 
										   SAMLSubject querySubject)
	throws SAMLException {

		FQAN fqan = new FQAN();
		while (evidenceIterator.hasNext()) {
			Object obj = evidenceIterator.next();
			if (obj instanceof SAMLAssertion) {
				// Set per assertion, so on return it names the assertion holding the matching
				// statement.
				fqan.issuer = ((SAMLAssertion)obj).getIssuer();
				
				Iterator evidenceStatementIterator =
    					((SAMLAssertion)obj).getStatements();
    			while (evidenceStatementIterator.hasNext()) {
    				Object stmt = evidenceStatementIterator.next();
					if (stmt instanceof SAMLAttributeStatement &&
						SAMLUtil.samlSubjectMatch(querySubject, 
												  ((SAMLAttributeStatement)stmt).getSubject())) {

						fqan.data = getFQAN((SAMLAttributeStatement)stmt);
						// A matching statement without an FQAN does not stop the search.
						if (fqan.data != null) {
							return fqan;
						}
					}
    			}
			}
		}
		return null;
	}
	
	/*
	 * Returns those requested actions which match an entry in the list
	 * of permissible actions, removing each matched entry from that list.
	 * Returns null if no requested action matches.
	 */
	 protected ArrayList locatePermissibleActions(Iterator requestedActions,
		  										  ArrayList permissibleActionsList) {
   		 ArrayList permittedActions = new ArrayList(1);
		  	log.debug("Locating permissible actions");
  		    while (requestedActions.hasNext()) {
  	      		SAMLAction ra = (SAMLAction)requestedActions.next();
  		        // iterate through the permissible actions to see if the
  		        // requested action is there
  		        for (int i=0; i < permissibleActionsList.size(); i++) {
  		    	    SAMLAction pa = (SAMLAction)permissibleActionsList.get(i);
  		    	    if (SAMLUtil.samlActionMatch(pa, ra)) { 	
  		    	    	log.debug("requested action matched permissible action: " + ra);
  		    	    	permittedActions.add(ra);
  		    	    	// Removing at i and then breaking keeps the index loop valid.
  		    	    	permissibleActionsList.remove(i);
  		    	    	break;
  	    	    	}       	    
  		        }		     
  		    }
  		    if (permittedActions.isEmpty()) {
  		    	return null; 
  		    }
  
  		    return permittedActions;
	}
	 
	
	/**
	 * Returns the first String value, skipping values of other types, or null if there is none.
	 */
	private String getAttributeValue(SAMLAttribute attrib)
	throws SAMLException {
		
		String value = null;
	    Iterator attributeValues = attrib.getValues();
	    while (attributeValues.hasNext()) {
	    	Object attributeValue = attributeValues.next();
	    	if (attributeValue instanceof String) {
	    		value = (String)attributeValue;
	    		break;
	    	}    
	    }

	    return value;
		
	}
	
    /**
     * Simple holder object used to return the decision result of calling the
     * authorize() method of an implementing service.
     */
    protected class AuthzDecision {
        public String decision = "Indeterminate";
        public ArrayList actions; // of SAMLAction
        public ArrayList obligations; // of XACMLObligation
        public String issuer; // name of service (issuer) providing response
        
        /**
         * Used only for logging; tolerates null, empty and foreign-typed lists.
         */
        public String toString() {
            String s = "Decision: " + decision;
            s = s.concat(", Actions: ");
            if (actions == null) {
                s = s.concat("null");
            } else if (actions.isEmpty()) {
                s = s.concat("empty");
            } else {
                for (int i = 0; i < actions.size(); i++) {
                    Object x = actions.get(i);
                    if (x instanceof SAMLAction) {
                        SAMLAction a = (SAMLAction)x;
                        s = s.concat(a.getNamespace()+" "+a.getData()+" | ");
                    } else {
                        s = s.concat(actions.get(i).toString()+" | ");
                    }
                }
            }
            s = s.concat(", Obligations: ");
            if (obligations == null) {
                s = s.concat("null");
            } else if (obligations.isEmpty()) {
                s = s.concat("empty");
            } else {
                for (int i = 0; i < obligations.size(); i++) {
                    Object x = obligations.get(i);
                    if (x instanceof XACMLObligation) {
                        XACMLObligation o = (XACMLObligation)x;
                        s = s.concat(o.getObligationId()+" "+o.getAttributeId()+
                                     "="+o.getValue());
                    } else {
                        s = s.concat("Unsupported Obligation");
                    }
                    s = s.concat(" | ");
                }
            }
            s = s.concat(", Issuer: " + issuer);
            return s;
        }
        
    }
        
    /**
     * Filled by findFQANinSubjectEvidence; data is non-null whenever an instance is returned.
     */
    protected class FQAN
	{
		String issuer; // issuer of the FQAN/evidence assertion
		String data;   // the actual FQAN data
	}
        

}
