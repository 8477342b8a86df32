/*
 * Stand-in for ksoap2-android (org.ksoap2), a SOAP client library not served by any Maven
 * registry: a SOAP element with a namespace and a name, its child properties in order (a
 * SoapObject, a plain value, or null each) and its XML attributes.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class SoapObject {
	private final String mNamespace;
	private final String mName;
	private final ArrayList<String> mPropertyNames = new ArrayList<String>();
	private final ArrayList<Object> mPropertyValues = new ArrayList<Object>();
	private final LinkedHashMap<String, String> mAttributes = new LinkedHashMap<String, String>();

	public SoapObject(String namespace, String name) {
		mNamespace = namespace;
		mName = name;
	}

	public SoapObject addProperty(String name, Object value) {
		mPropertyNames.add(name);
		mPropertyValues.add(value);
		return this;
	}

	public int getPropertyCount() {
		return mPropertyValues.size();
	}

	public Object getProperty(int index) {
		return mPropertyValues.get(index);
	}

	/**
	 * The attribute's value, or null when the element has no such attribute.
	 */
	public String getAttributeAsString(String name) {
		return mAttributes.get(name);
	}

	String getNamespace() {
		return mNamespace;
	}

	String getName() {
		return mName;
	}

	String getPropertyName(int index) {
		return mPropertyNames.get(index);
	}

	void addAttribute(String name, String value) {
		mAttributes.put(name, value);
	}
}
