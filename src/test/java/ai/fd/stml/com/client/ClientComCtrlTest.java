package ai.fd.stml.com.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ClientComCtrlTest {
    private static final String REPLY = "<reply>ok</reply>";

    private HttpServer mServer;
    private String mUrl;
    private int mStatus = 200;
    private long mDelay = 0;
    private String mMethod;
    private String mAuthorization;
    private String mContentType;
    private String mTransferEncoding;
    private String mBody;

    @Before
    public void startServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                mMethod = exchange.getRequestMethod();
                mAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
                mContentType = exchange.getRequestHeaders().getFirst("Content-Type");
                mTransferEncoding = exchange.getRequestHeaders().getFirst("Transfer-Encoding");
                mBody = new String(readAll(exchange.getRequestBody()), "UTF-8");
                try {
                    Thread.sleep(mDelay);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                byte[] reply = REPLY.getBytes("UTF-8");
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
        assertEquals(REPLY, client.request(mUrl, "a b", "ja", "en").getXML());
        assertEquals("POST", mMethod);
        assertEquals("Bearer token1", mAuthorization);
        assertEquals("source_lang=ja&target_lang=en&text=a+b", mBody);

        mStatus = 500;
        assertNull(client.request(mUrl, "a b", "ja", "en").getXML());
    }

    @Test
    public void getReturnsReplyOnlyOn200() {
        ClientComCtrl client = new ClientComCtrl("token1");
        assertEquals(REPLY, client.request(mUrl).getXML());
        assertEquals("GET", mMethod);
        assertEquals("Bearer token1", mAuthorization);

        mStatus = 404;
        assertNull(client.request(mUrl).getXML());
    }

    @Test
    public void textPostWithAndWithoutContentType() throws IOException {
        ClientComCtrl client = new ClientComCtrl("token1");
        assertEquals(REPLY, client.request(mUrl, "<a>\u3042</a>").getXML());
        assertEquals("POST", mMethod);
        assertEquals("Bearer token1", mAuthorization);
        assertEquals("text/xml; charset=UTF-8", mContentType);
        assertEquals("<a>\u3042</a>", mBody);

        assertEquals(REPLY, client.requestNoMime(mUrl, "<b/>").getXML());
        assertEquals("application/x-www-form-urlencoded", mContentType);
        assertEquals("<b/>", mBody);
    }

    @Test
    public void filesArePostedAsMultipartWithAndWithoutText() throws IOException {
        ClientComCtrl client = new ClientComCtrl("token1");
        ArrayList<byte[]> files = new ArrayList<byte[]>();
        files.add(new byte[] {0, 1, 2});
        files.add("\u3042".getBytes("UTF-8"));
        final String fileParts = "Content-Disposition: form-data; name=\"file\"; filename=\"file0\"\r\n\r\n"
                + "\u0000\u0001\u0002\r\n--B\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"file1\"\r\n\r\n\u3042\r\n--B--\r\n";

        assertEquals(REPLY, client.request(mUrl, files).getXML());
        assertEquals("POST", mMethod);
        String boundary = mContentType.substring("multipart/form-data; boundary=".length());
        assertEquals("--B\r\n" + fileParts, mBody.replace(boundary, "B"));

        client.request(mUrl, "t\u3042", files);
        boundary = mContentType.substring("multipart/form-data; boundary=".length());
        assertEquals("--B\r\nContent-Disposition: form-data; name=\"text\"\r\n\r\nt\u3042\r\n--B\r\n" + fileParts,
                mBody.replace(boundary, "B"));
    }

    @Test
    public void downloadIsReturnedOnlyWhenMd5Matches() throws Exception {
        ClientComCtrl client = new ClientComCtrl("token1");
        byte[] md5 = MessageDigest.getInstance("MD5").digest(REPLY.getBytes("UTF-8"));
        assertEquals(REPLY, client.request(mUrl, md5).getXML());
        assertEquals("GET", mMethod);
        assertNull(client.request(mUrl, new byte[16]).getXML());

        assertEquals(REPLY, client.request(mUrl, "<q/>", md5).getXML());
        assertEquals("POST", mMethod);
        assertEquals("text/xml; charset=UTF-8", mContentType);
        assertEquals("<q/>", mBody);
    }

    @Test
    public void chunkedFlagSendsBodiesChunked() throws IOException {
        ClientComCtrl client = new ClientComCtrl("token1");
        assertFalse(client.isTransferEncodingChunked());
        client.request(mUrl, "a b", "ja", "en");
        assertNull(mTransferEncoding);

        client.setTransferEncodingChunked(true);
        assertEquals(REPLY, client.request(mUrl, "a b", "ja", "en").getXML());
        assertEquals("chunked", mTransferEncoding);
        assertEquals("source_lang=ja&target_lang=en&text=a+b", mBody);
        client.request(mUrl, "<a/>");
        assertEquals("chunked", mTransferEncoding);
        assertEquals("<a/>", mBody);
        assertEquals(REPLY, client.request(mUrl).getXML());
        assertNull(mTransferEncoding);
    }

    @Test
    public void slowReplyRunsOutTheTimeoutAndNegativeTimeIsRefused() {
        ClientComCtrl client = new ClientComCtrl("token1");
        assertFalse(client.setTimeout(200));
        assertTrue(client.setTimeout(-1));
        mDelay = 600;
        assertNull(client.request(mUrl).getXML());
        try {
            client.request(mUrl, "a b", "ja", "en");
            fail("IOException expected");
        } catch (IOException expected) {
        }
    }
}
