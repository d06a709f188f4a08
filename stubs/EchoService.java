// Stand-in for a business REST service: answers every request on localhost:PORT with 200 and a
// JSON object of what it received (method, URI, headers, body). Argument: PORT.
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

public class EchoService {
	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", ex -> {
			JSONObject echo = new JSONObject(true);
			echo.put("method", ex.getRequestMethod());
			echo.put("uri", ex.getRequestURI().toString());
			echo.put("headers", ex.getRequestHeaders());
			echo.put("body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] out = echo.toJSONString().getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
	}
}
