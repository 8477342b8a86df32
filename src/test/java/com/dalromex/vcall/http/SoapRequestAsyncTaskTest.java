/*
 * Runs the SOAP request task against a local HTTP server that each test starts on a free loopback
 * port. serve records the request's Content-Type and body, replies with a given status and SOAP
 * 1.2 envelope, and returns a URL; shopAt points a charge-amounts action at that URL, and
 * requestTask wraps the action in a task whose doInBackground the test calls directly on its own
 * thread. One test parses a 200 reply into recharge amounts and checks what the request carried;
 * the other checks that a 500 fault ends as failed with a SoapFault. stopServer shuts the server
 * after each test.
 */
package com.dalromex.vcall.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.features.recharge.RechargeAmount;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.SoapFault;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = VippieApplication.class)
public class SoapRequestAsyncTaskTest {
	/**
	 * SOAP 1.2 envelope (the 2003/05 namespace) with one %s slot that String.format fills with the
	 * body's content.
	 */
	private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>%s</soap:Body></soap:Envelope>";

	private HttpServer mServer;
	/**
	 * Written by the server's handler while it serves the request; read by the test after
	 * doInBackground has returned the reply.
	 */
	private String mRequestContentType;
	private String mRequestBody;

	@After
	public void stopServer() {
		// Null when a test failed before serve created the server.
		if (mServer != null) {
			mServer.stop(0);
		}
	}

	@Test
	public void loadsTheRechargeAmountsFromTheShopService() throws Exception {
		String url = serve(200, String.format(ENVELOPE, "<GetAutoChargeAmountsResponse xmlns=\"http://www.jalvatra.com/\">"
				+ "<GetAutoChargeAmountsResult><Item Amount=\"5\" Description=\"Five\"/><Item Amount=\"10.5\" Description=\"More\"/>"
				+ "</GetAutoChargeAmountsResult></GetAutoChargeAmountsResponse>"));
		SoapAction action = shopAt(url);

		// Calling doInBackground directly runs the request synchronously, with no executor or main
		// looper involved, and returns the response object.
		SoapActionResponse response = requestTask(action).doInBackground();

		assertEquals(SoapActionResponse.RESPONSE_CODE_OK, response.getStatus());
		RechargeAmount[] amounts = (RechargeAmount[]) action.parseResponse(response.getResponse());
		assertEquals(2, amounts.length);
		assertEquals(5.0, amounts[0].getAmount(), 0);
		assertEquals("More", amounts[1].getDescription());
		// The product id ends with the amount as a double: the reply's "5" is read as 5.0, giving
		// ".recharge.5.0".
		assertTrue(amounts[0].getProductId().endsWith(".recharge.5.0"));
		assertTrue(mRequestContentType.contains("application/soap+xml"));
		assertTrue(mRequestContentType.contains("action=\"http://www.jalvatra.com/GetAutoChargeAmounts\""));
		assertTrue(mRequestBody.contains("<idClient>-1</idClient><clientType>32</clientType>"));
	}

	@Test
	public void aSoapFaultEndsTheRequestAsFailed() throws Exception {
		// Status 500 with a Fault element; the fault's Reason text must surface as the exception's
		// message.
		String url = serve(500, String.format(ENVELOPE, "<soap:Fault><soap:Code><soap:Value>soap:Receiver</soap:Value></soap:Code>"
				+ "<soap:Reason><soap:Text xml:lang=\"en\">Shop closed</soap:Text></soap:Reason></soap:Fault>"));

		SoapActionResponse response = requestTask(shopAt(url)).doInBackground();

		assertEquals(SoapActionResponse.RESPONSE_CODE_FAILED, response.getStatus());
		assertTrue(response.getException() instanceof SoapFault);
		assertTrue(response.getException().getMessage().contains("Shop closed"));
	}

	private SoapAction shopAt(final String url) {
		// Only the URL is overridden, so the action's SOAP method, namespace and parsing stay
		// those of ChargeAmountsSoapAction.
		return new SoapAction.ChargeAmountsSoapAction() {
			@Override
			public String getUrl() {
				return url;
			}
		};
	}

	private SoapRequestAsyncTask requestTask(final SoapAction action) {
		return new SoapRequestAsyncTask(RuntimeEnvironment.getApplication(), false) {
			@Override
			public SoapAction getRequest() {
				return action;
			}

			// Left empty because the tests read the result that doInBackground returns.
			@Override
			public void onResponseResult(SoapActionResponse response) {
			}
		};
	}

	private String serve(final int status, String reply) throws IOException {
		final byte[] replyBytes = reply.getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system choose a free port; a backlog of 0 means the system default.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The "/" context matches every path, so the asmx path in the returned URL reaches this
		// handler.
		mServer.createContext("/", exchange -> {
			mRequestContentType = exchange.getRequestHeaders().getFirst("Content-Type");
			mRequestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
			// The length is the UTF-8 byte count, not the character count, so the declared
			// Content-Length matches what is written.
			exchange.sendResponseHeaders(status, replyBytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(replyBytes);
			}
		});
		mServer.start();
		// The chosen port is only known after binding, so it is read back from the server's
		// address.
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/osand/wsOnlineShop.asmx";
	}
}
