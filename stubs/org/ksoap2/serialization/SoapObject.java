// Stand-in for ksoap2-android's SoapObject: the method called (namespace, name) and its parameters.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only the method's namespace, name and PropertyInfo parameters, unlike ksoap2's SoapObject,
 * which also takes attributes and name-value addProperty calls.
 */
public class SoapObject {

    private final String m_sNamespace;
    private final String m_sName;
    private final List<PropertyInfo> m_properties = new ArrayList<PropertyInfo>();

    public SoapObject(String namespace, String name) {
        m_sNamespace = namespace;
        m_sName = name;
    }

    public SoapObject addProperty(PropertyInfo propertyInfo) {
        m_properties.add(propertyInfo);
        return this;
    }

    public String getNamespace() {
        return m_sNamespace;
    }

    public String getName() {
        return m_sName;
    }

    public List<PropertyInfo> getProperties() {
        return m_properties;
    }
}
