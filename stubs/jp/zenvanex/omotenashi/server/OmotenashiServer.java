// Stand-in for the Omotenashi server (the real one is not rebuilt here): a small JDK HTTP server on
// 127.0.0.1 that answers every POST with 200 and a JSON body built from what it received, and
// prints each request.
package jp.zenvanex.omotenashi.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class OmotenashiServer {
  private final HttpServer server;

  private OmotenashiServer(HttpServer server) {
    this.server = server;
  }

  /** Starts serving on 127.0.0.1 at the port (0: any free port). */
  public static OmotenashiServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      String received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      System.out.println("[server] " + exchange.getRequestMethod() + " " + path + " " + received);
      // The core always posts a JSON object, so the answer embeds it as it came.
      String answer = "{\"endpoint\":" + JSONObject.quote(path.substring(1)) + ",\"received\":" + received + "}";
      byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.start();
    return new OmotenashiServer(server);
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }
}
