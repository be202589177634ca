/*
 * Decides one authorization query for the service base class, which calls authorize with the
 * query's subject, resource, actions and evidence and turns the returned AuthzDecision into the
 * SAML answer. Requested actions are matched against a fixed Read/Write list by
 * locatePermissibleActions, and the subject's FQAN is looked up in the evidence by
 * findFQANinSubjectEvidence.
 */
package org.pelriria.authz.service;

import java.util.ArrayList;
import java.util.Iterator;

import org.opensaml.SAMLAction;
import org.opensaml.SAMLException;
import org.opensaml.SAMLSubject;
import org.pelriria.authz.saml.XACMLObligation;

/**
 * Example authorization service. It permits the requested actions that are Read or Write in
 * the rwedc action namespace, and denies the request when none is. A Permit carries the
 * subject's FQAN, when the evidence holds one, as an obligation.
 */
public class ExampleAuthZService extends SAMLAuthZServiceBase {

    protected AuthzDecision authorize(SAMLSubject subject,
                                      String resource,
                                      Iterator actions,
                                      Iterator evidence)
        throws SAMLException {
        // Copied into a list because the actions iterator can be walked only once, while the Deny
        // branch still has to return every requested action.
        ArrayList requested = new ArrayList();
        while (actions.hasNext()) {
            requested.add(actions.next());
        }
        ArrayList permissible = new ArrayList(2);
        permissible.add(new SAMLAction(SAMLAction.SAML_ACTION_NAMESPACE_RWEDC, "Read"));
        permissible.add(new SAMLAction(SAMLAction.SAML_ACTION_NAMESPACE_RWEDC, "Write"));

        AuthzDecision result = new AuthzDecision();
        result.issuer = "ExampleAuthZService";
        // Gets the requested actions that match a permissible one, or null when none does: a
        // request for Read, Write and Delete in rwedc gives Read and Write.
        result.actions = locatePermissibleActions(requested.iterator(), permissible);
        if (result.actions == null) {
            result.decision = "Deny";
            result.actions = requested;
            return result;
        }
        result.decision = "Permit";
        FQAN fqan = findFQANinSubjectEvidence(evidence, subject);
        if (fqan != null) {
            result.obligations = new ArrayList(1);
            result.obligations.add(new XACMLObligation("pelriria:authorization:fqan",
                                                       "FQAN", fqan.data));
        }
        return result;
    }
}
