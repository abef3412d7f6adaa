/*
 * Tests the app's HTTP layer against a local throwaway server. serve() starts a server that
 * records each request's method, content type and body and answers with a fixed status and body.
 * request() runs a login request through NetAsyncTask and waits for one of the three listener
 * callbacks, which this class implements by storing the outcome. The tests check the form
 * encoding, JSON parsing of the reply, the error and non-200 paths, and a resumed download
 * answered in full.
 */
package com.lanrerio.android.dragonball.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.lanrerio.android.dragonball.AppTest;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.bean.net.LogInRequest;
import com.lanrerio.android.dragonball.bean.net.LogInResponse;
import com.lanrerio.android.dragonball.net.proxy.ConnectionProxy;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;
import com.lanrerio.android.dragonball.thread.ConnectionListener;
import com.lanrerio.android.dragonball.thread.NetAsyncTask;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class ConnectionProxyTest extends AppTest implements ConnectionListener {
	/**
	 * Filled from the callbacks; tests wait on it becoming non-empty and read its first entry.
	 */
	private final List<Object> outcomes = new ArrayList<Object>();
	/**
	 * Each entry is "method content-type body" of one request the server received.
	 */
	private final List<String> requests = new ArrayList<String>();
	private HttpServer server;

	private String serve(int status, String reply) throws Exception {
		// Port 0 lets the system choose a free port, which is read back into the returned URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			// The body length is sent as the fixed content length before the body is written.
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/golf/interface/loginInterface";
	}

	@After
	public void stop() {
		// Each test starts a server, so this stops the last one;
		// failedResultAndNon200ReachTheErrorPaths stops the first itself, since serve() overwrites
		// the field.
		server.stop(0);
	}

	private void request(String url) {
		// Request code 3 and the tag are checked in the callbacks, so they must reach the listener
		// unchanged; the login fields contain a space and an ampersand to test their encoding.
		new NetAsyncTask(3, "tag", url, new JsonConnectionAdapter<LogInResponse>(new LogInRequest("138 0000", "p&w"),
				LogInResponse.class), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		host.waitFor("the answer", () -> !outcomes.isEmpty());
	}

	@Test
	public void requestGoesAsAFormPostAndComesBackAsTheBean() throws Exception {
		request(serve(200, "{\"result\":\"S\",\"msg\":\"\",\"userId\":\"1001\",\"profile\":{\"nickname\":\"Li \\\"Ace\\\"\"}}"));
		// The space is sent as + and the & as %26, so the password cannot split the form.
		assertEquals("POST application/x-www-form-urlencoded;charset=UTF-8 mobileNo=138+0000&passwd=p%26w",
				requests.get(0));
		LogInResponse bean = (LogInResponse) outcomes.get(0);
		assertEquals("1001", bean.userId);
		// The escaped quotes inside the JSON string must come back as plain quote characters.
		assertEquals("Li \"Ace\"", bean.profile.nickname);
	}

	@Test
	public void failedResultAndNon200ReachTheErrorPaths() throws Exception {
		// A reply with result F goes to onError with the server's message.
		request(serve(200, "{\"result\":\"F\",\"msg\":\"wrong password\"}"));
		assertEquals("wrong password", ((DBHttpResponse) outcomes.get(0)).msg);
		server.stop(0);
		outcomes.clear();
		// A 500 status goes to onException with the status code instead of being parsed.
		request(serve(500, "oops"));
		assertEquals(500, outcomes.get(0));
	}

	@Test
	public void aResumedDownloadThatTheServerAnswersWholeReplacesThePartOnDisk() throws Exception {
		// The server ignores any range and answers 200 with the whole body, so a resumed download
		// must overwrite the six bytes on disk, not append to them.
		String url = serve(200, "the whole file");
		File part = new File(host.app().getCacheDir(), "part.tmp");
		Files.write(part.toPath(), "the wh".getBytes(StandardCharsets.UTF_8));
		assertTrue(ConnectionProxy.httpGetFile(url, part.getPath(), null, true));
		assertEquals("the whole file", new String(Files.readAllBytes(part.toPath()), StandardCharsets.UTF_8));
	}

	@Override
	public void onSuccess(int requestCode, Object requestObj, Object receivedObject) {
		// Only the request code is checked here; the received bean is kept for the test to
		// inspect.
		assertEquals(3, requestCode);
		outcomes.add(receivedObject);
	}

	@Override
	public void onError(int requestCode, Object requestObj, DBHttpResponse response) {
		outcomes.add(response);
	}

	@Override
	public void onException(int requestCode, Object requestObj, int statusCode) {
		// The tag given to NetAsyncTask comes back as requestObj on this path.
		assertEquals("tag", requestObj);
		outcomes.add(statusCode);
	}
}
