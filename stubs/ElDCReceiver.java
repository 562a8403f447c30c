// STAND-IN for the web server that the applet posts its signed DC response to (DataURL):
// that server is the user's own. It listens on 127.0.0.1 at the port given, answers 200
// to every POST, and prints the URL it was posted to (with its sessionid) and the DC response.
// Run: java stubs/ElDCReceiver.java PORT
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

public class ElDCReceiver {

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			System.out.println(body);
			System.out.flush();
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		System.out.println("Listening on 127.0.0.1:" + args[0]);
	}

}
