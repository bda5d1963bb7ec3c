package ai.fd.stml.com.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ClientComCtrlTest {
    private HttpServer mServer;
    private String mUrl;
    private int mStatus = 200;
    private String mReply = "<reply>ok</reply>";
    private String mMethod;
    private String mAuthorization;
    private String mBody;

    @Before
    public void startServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                mMethod = exchange.getRequestMethod();
                mAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
                mBody = new String(readAll(exchange.getRequestBody()), "UTF-8");
                byte[] reply = mReply.getBytes("UTF-8");
                exchange.sendResponseHeaders(mStatus, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            }
        });
        mServer.start();
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/api";
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void translationPostsFormAndReturnsReplyOnlyOn200() throws IOException {
        ClientComCtrl client = new ClientComCtrl("token1");
        assertEquals("<reply>ok</reply>", client.request(mUrl, "a b", "ja", "en").getXML());
        assertEquals("POST", mMethod);
        assertEquals("Bearer token1", mAuthorization);
        assertEquals("source_lang=ja&target_lang=en&text=a+b", mBody);

        mStatus = 500;
        assertNull(client.request(mUrl, "a b", "ja", "en").getXML());
    }
}
