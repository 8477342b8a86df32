/*
 * Stand-in for ksoap2-android (org.ksoap2), a SOAP client library not served by any Maven
 * registry: the fault a SOAP service answered with.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
	public SoapFault(String faultcode, String faultstring) {
		super(faultcode + ": " + faultstring);
	}
}
