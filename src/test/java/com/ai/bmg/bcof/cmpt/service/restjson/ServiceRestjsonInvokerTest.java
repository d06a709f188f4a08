/*
 * Tests the service.restjson invoker against a local HTTP server. Each test sets the reply status
 * and body, makes a request through call, then checks what the server recorded in seen and body
 * and what the invoker returned. The invoker comes from a Spring component scan of
 * com.ai.bmg.bcof.cmpt, so setUp fails unless exactly one bean matches.
 */
package com.ai.bmg.bcof.cmpt.service.restjson;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.ai.bmg.bcof.engine.IServiceInvoker;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import unnamed.DomainInterfaceModel;

public class ServiceRestjsonInvokerTest {
	private HttpServer server;
	private String base, seen, body;
	private int status = 200;
	private String reply = "{}";
	private IServiceInvoker invoker;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, which is then read back into base.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", ex -> {
			// Records the method, the raw (still encoded) path and the X-Token header; the header
			// part is null when absent.
			seen = ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + " " + ex.getRequestHeaders().getFirst("X-Token");
			body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] out = reply.getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer to send no body, while 0 would mean chunked.
			ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext("com.ai.bmg.bcof.cmpt");
		invoker = ctx.getBean(IServiceInvoker.class);
		ctx.close();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private Object call(String path, String method, String header, Map params, Map extra) throws Exception {
		DomainInterfaceModel model = new DomainInterfaceModel();
		model.setIntfUrl(base + path);
		model.setIntfMethod(method);
		model.setIntfHeader(header);
		return invoker.invokeService("k", model, params, extra);
	}

	@Test
	public void foundAndInvoked() throws Exception {
		assertEquals("service.restjson", invoker.getKey());
		reply = "{\"ok\":true}";
		Map params = new HashMap();
		params.put("name", "li lei");
		// The id placeholder is filled from the extra map and name from params. The space arrives
		// as %20, and the method is upper-cased.
		Object result = call("/u/{id}/{name}", "post", "[{\"attrEn\":\"X-Token\",\"attrVal\":\"t1\"}]", params,
				Collections.singletonMap("id", 7));
		assertEquals("POST /u/7/li%20lei t1", seen);
		assertEquals("li lei", JSONObject.parseObject(body).get("name"));
		assertTrue(((JSONObject) result).getBooleanValue("ok"));
	}

	@Test
	public void replyShapes() throws Exception {
		reply = "[1,2]";
		// An empty method, like the null one below, is sent as GET.
		assertEquals(2, ((JSONArray) call("/a", "", null, new HashMap(), null)).size());
		assertEquals("GET /a null", seen);
		// The reply is a JSON string holding an object, and the invoker parses it again into a
		// JSONObject.
		reply = "\"{\\\"a\\\":1}\"";
		assertEquals(1, ((JSONObject) call("/a", null, null, new HashMap(), null)).getIntValue("a"));
	}

	@Test
	public void errors() throws Exception {
		// A placeholder with no value fails before any request is sent, so seen stays null.
		assertFails("[userId]", "/u/{userId}");
		assertNull(seen);
		status = 201;
		// The reply is 160 characters long. The message must end with the status and the reply's
		// first 100 characters, which are {"why":" followed by 92 x's.
		reply = "{\"why\":\"" + new String(new char[150]).replace('\0', 'x') + "\"}";
		assertFails("201:" + reply.substring(0, 100), "/a");
		status = 200;
		reply = " ";
		assertFails("服务返回了空白的报文", "/a");
	}

	private void assertFails(String part, String path) {
		try {
			call(path, "GET", null, new HashMap(), null);
			fail();
		} catch (Exception e) {
			// Passing the message as the assertion text shows it if the suffix check fails.
			assertTrue(e.getMessage(), e.getMessage().endsWith(part));
		}
	}
}
