/*
 * Stand-in for ksoap2-android (org.ksoap2), a SOAP client library not served by any Maven
 * registry: sends an envelope to a SOAP service by HTTP POST and reads the answer into it.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {
	private static final int TIMEOUT = 20000;
	private static final int HTTP_SERVER_ERROR = 500;

	private final String mUrl;

	public HttpTransportSE(String url) {
		mUrl = url;
	}

	/**
	 * SOAP 1.2 names the action in the content type, SOAP 1.1 in the SOAPAction header. An answer
	 * with status 500 is read too, since services send their faults with it; other failing
	 * statuses throw IOException.
	 */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		byte[] request = envelope.write().getBytes("UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setFixedLengthStreamingMode(request.length);
			if (envelope.version >= SoapEnvelope.VER12) {
				connection.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8;action=\"" + soapAction + "\"");
			} else {
				connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
				connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			}
			OutputStream out = connection.getOutputStream();
			try {
				out.write(request);
			} finally {
				out.close();
			}

			int status = connection.getResponseCode();
			InputStream in;
			if (status == HTTP_SERVER_ERROR) {
				in = connection.getErrorStream();
			} else if (status >= 300) {
				throw new IOException("HTTP request failed, HTTP status: " + status);
			} else {
				in = connection.getInputStream();
			}
			if (in == null) {
				throw new IOException("HTTP request failed, HTTP status: " + status + ", no body");
			}
			try {
				envelope.parse(in);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
