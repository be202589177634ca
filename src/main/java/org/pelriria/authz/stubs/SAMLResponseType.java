package org.pelriria.authz.stubs;

/**
 * Body of the SAMLResponse element: the samlp:Response it holds, as XML.
 */
public class SAMLResponseType implements java.io.Serializable,
        org.apache.axis.encoding.AnyContentType {

    private org.apache.axis.message.MessageElement [] _any;

    public SAMLResponseType() {
    }

    public org.apache.axis.message.MessageElement [] get_any() {
        return _any;
    }

    public void set_any(org.apache.axis.message.MessageElement [] _any) {
        this._any = _any;
    }

    // Type metadata: lets Axis's bean (de)serializer hand the body's elements to _any
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(SAMLResponseType.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName(
            SAMLRequestPortType.NAMESPACE, "SAMLResponseType"));
    }

    /**
     * Returns the type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }
}
