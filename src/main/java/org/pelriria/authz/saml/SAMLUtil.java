/*
 * Equality checks on name identifiers and actions, each field compared with XML.safeCompare.
 */
package org.pelriria.authz.saml;

import org.opensaml.SAMLAction;
import org.opensaml.SAMLNameIdentifier;
import org.opensaml.SAMLSubject;
import org.opensaml.XML;

/**
 * Comparisons of SAML objects used by authorization services.
 */
public class SAMLUtil {

    /**
     * Returns true if both subjects have name identifiers with the same name, NameQualifier and
     * Format. A missing value matches only a missing one.
     */
    public static boolean samlSubjectMatch(SAMLSubject s1, SAMLSubject s2) {
        SAMLNameIdentifier n1 = s1.getNameIdentifier();
        SAMLNameIdentifier n2 = s2.getNameIdentifier();
        // Subjects lacking a name identifier never match, not even two such subjects.
        if (n1 == null || n2 == null) {
            return false;
        }
        // For example, the same name and X.509 format, with NameQualifier null on one side and
        // "other" on the other, gives false.
        return XML.safeCompare(n1.getName(), n2.getName()) &&
               XML.safeCompare(n1.getNameQualifier(), n2.getNameQualifier()) &&
               XML.safeCompare(n1.getFormat(), n2.getFormat());
    }

    /**
     * Returns true if the requested action has the same data and namespace as the permissible one.
     */
    public static boolean samlActionMatch(SAMLAction permissible, SAMLAction requested) {
        // Both fields must agree: Read in urn:other does not match Read in the rwedc namespace.
        return XML.safeCompare(permissible.getData(), requested.getData()) &&
               XML.safeCompare(permissible.getNamespace(), requested.getNamespace());
    }
}
