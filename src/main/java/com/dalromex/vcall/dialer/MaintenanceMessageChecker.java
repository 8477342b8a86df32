/*
 * Downloads a small XML document from a fixed URL, takes the text of its first "message" element
 * and hands it to a callback. Network and parsing run on the caller's thread and block it. Any
 * failure is printed and the callback is not called.
 */
package com.dalromex.vcall.dialer;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class MaintenanceMessageChecker {

	
	private static final String MESSAGE_TAG = "message";
	private static final String MAINTENANCE_URI = "http://www.maintenance.example/images/msg.xml";
	
	/**
	 * Receives the message text; it is called at most once per checkForMessages call and only on
	 * success.
	 */
	IMaintenanceMessageChecker mChecker;
	
	public MaintenanceMessageChecker(IMaintenanceMessageChecker checker) {
		mChecker = checker;
	}

	public void checkForMessages()
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try
		{
			// Reject DOCTYPE declarations so remote XML cannot pull in external entities
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}
		catch (ParserConfigurationException e)
		{
			// feature not supported by this parser
		}
		try
		{
			DocumentBuilder db = dbf.newDocumentBuilder();
			try
			{
				URL url = new URL(MAINTENANCE_URI);
				InputStream is = url.openStream();
				Document doc;
				try
				{
					doc = db.parse(is);
				}
				finally
				{
					// Closing in finally releases the connection even when parsing throws.
					is.close();
				}
				// If the document has no "message" element, item(0) is null, and the resulting
				// exception lands in the generic catch below, so the callback is skipped.
				Node item = doc.getElementsByTagName(MESSAGE_TAG).item(0);
				String message = item.getTextContent();
				mChecker.onNewMessage(message);
				
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
			catch (SAXException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
	}

	public interface IMaintenanceMessageChecker
	{
		public void onNewMessage(String message);
	}

}
