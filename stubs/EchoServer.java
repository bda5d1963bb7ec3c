// 実サーバの代わりのスタンドイン（本物のサーバはここでは使えない）。127.0.0.1 で待ち受け、
// どのリクエストにも 200 と、受け取ったメソッドとパス、Authorization と Content-Type ヘッダ、
// 本文をそのまま並べた UTF-8 テキストを返す。起動: java stubs/EchoServer.java PORT
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;

public class EchoServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream echo = new ByteArrayOutputStream();
            echo.write((exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + "\nAuthorization: " + exchange.getRequestHeaders().getFirst("Authorization")
                    + "\nContent-Type: " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + "\n\n").getBytes("UTF-8"));
            InputStream in = exchange.getRequestBody();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                echo.write(buffer, 0, n);
            }
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(200, echo.size());
            exchange.getResponseBody().write(echo.toByteArray());
            exchange.close();
        });
        server.start();
        System.out.println("EchoServer: http://127.0.0.1:" + args[0] + "/");
    }
}
