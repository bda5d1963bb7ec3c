/*
 * Sends HTTP requests with HttpURLConnection and returns the reply body as a ResponseData decoded
 * as UTF-8. Most request overloads call open (timeout, chunking and a Bearer header), then post or
 * read, then response or verified. The form-encoded overload builds its own connection instead.
 * The token, chunk flag and timeout are read each time a connection is opened, so the setters only
 * affect requests made after them. A non-200 reply gives an empty ResponseData whose getXML is
 * null, and most overloads also catch IOException and return that same empty result.
 */
package ai.fd.stml.com.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * ネットワークとの通信を管理するクラス
 *
 */
public class ClientComCtrl {
    /**
     * Stays empty unless the token constructor is used, and the Authorization header "Bearer "
     * plus this value is still sent on every request.
     */
    private String mAccessToken = "";

    /**
     * Only connections that write a body are switched to chunked mode, so reads through open(url,
     * false) are never chunked.
     */
    private boolean mTransferEncodingChunked = false;

    /**
     * Used for both the connect and read timeouts, where 0 means HttpURLConnection waits without
     * limit.
     */
    private int mTimeout = 0;

    /**
     * コンストラクタ
     * アクセストークンを利用しない場合のコンストラクタ
     */
    public ClientComCtrl() {
    }

    /**
     * コンストラクタ
     * アクセストークンを利用する場合のコンストラクタ
     *
     * @param accessToken アクセストークン
     */
    public ClientComCtrl(String accessToken) {
        mAccessToken = accessToken;
    }

    /**
     * 引数のURLに対して、読み出しのみの通信を行う
     *
     * @param url 送信先
     * @return レスポンス
     */
    public ResponseData request(final String url) {
        try {
            // No body is written, so the connection keeps its default request method, and read
            // returns null on a non-200 reply, which response turns into an empty result.
            return response(read(open(url, false)));
        } catch (IOException e) {
            return error(e);
        }
    }

    /**
     * 引数のURLに対して、ファイルの送信を行う
     *
     * @param url       送信先
     * @param files     送るファイル群
     * @return レスポンス
     */
    public ResponseData request(final String url, ArrayList<byte[]> files) {
        // A null text means only file parts are written to the multipart body.
        return request(url, null, files);
    }

    /**
     * 引数のURLに対して、I/Fファイルダウンロードの通信を行う
     *
     * @param url 送信先
     * @param md5 md5チェックサム
     * @return レスポンス
     */
    public ResponseData request(final String url, byte[] md5) {
        try {
            // The MD5 is checked on the raw bytes before they are decoded to text.
            return verified(read(open(url, false)), md5);
        } catch (IOException e) {
            return error(e);
        }
    }

    /**
     * 引数のURLに対して、テキストデータの送信を行う
     *
     * @param urlString   送信先
     * @param stringsData 送信するテキスト
     * @return レスポンス
     * @throws IOException IOExceptionが発生した場合
     */
    public ResponseData request(final String urlString, final String stringsData) throws IOException {
        // Unlike most overloads, an IOException from the connection is thrown to the caller rather
        // than printed.
        return response(postText(urlString, stringsData));
    }

    /**
     * 引数のURLに対して、テキストデータの送信を行う
     *
     * @param urlString   送信先
     * @param stringsData 送信するテキスト
     * @param source_lang 翻訳元の言語
     * @param target_lang 翻訳先の言語
     * @return レスポンス
     * @throws IOException IOExceptionが発生した場合
     */
    public ResponseData request(final String urlString, final String stringsData,
                                final String source_lang, final String target_lang) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) (new URL(urlString)).openConnection();
        // Not opened through open, so the Authorization header is set further down by hand, and
        // chunking applies because a body is sent.
        configure(connection, true);

        // Insertion order is kept, so for "ja", "en" and "a b" the body is
        // source_lang=ja&target_lang=en&text=a+b.
        final Map<String,String> parameter = new LinkedHashMap<String,String>();
        parameter.put("source_lang", source_lang);
        parameter.put("target_lang", target_lang);

        parameter.put("text", stringsData);

        // application/x-www-form-urlencoded 形式のリクエストボディを組み立てる
        final StringBuilder parameterString = new StringBuilder();
        for (Map.Entry<String, String> entry : parameter.entrySet()) {
            if (parameterString.length() != 0) {
                parameterString.append('&');
            }
            parameterString.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            parameterString.append('=');
            // String.valueOf sends a null value as the text "null" rather than failing.
            parameterString.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        final byte[] parameterizedContent = parameterString.toString().getBytes("UTF-8");

        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "Bearer " + mAccessToken);
        connection.setRequestProperty("Content-Length", String.valueOf(parameterizedContent.length));
        connection.setDoOutput(true);
        try (OutputStream os = connection.getOutputStream()) {
            os.write(parameterizedContent);
        }
        connection.connect();
        final int responseCode = connection.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            StringBuilder content = new StringBuilder();
            try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                int data;
                // Reads one decoded char at a time, and the finally block disconnects even if
                // reading throws.
                while ((data = reader.read()) >= 0) {
                    content.append((char) data);
                }
            } finally {
                connection.disconnect();
            }
            return new ResponseData(content.toString());
        } else {
            // A non-200 code is only printed; the caller gets an empty ResponseData, not an
            // exception.
            System.err.println("[error] code:" + responseCode + " " + connection.getResponseMessage());
            connection.disconnect();
        }

        return new ResponseData();
    }


    /**
     * 引数のURLに対して、テキストデータとファイルの送信を行う
     *
     * @param url       送信先
     * @param text      送信テキストデータ
     * @param files     送るファイル群
     * @return レスポンス
     */
    public ResponseData request(final String url, final String text, ArrayList<byte[]> files) {
        try {
            // A fresh random UUID is used as the boundary on each call.
            final String boundary = UUID.randomUUID().toString();
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (text != null) {
                writePart(body, boundary, "name=\"text\"", text.getBytes("UTF-8"));
            }
            // files must not be null; a NullPointerException here is not caught by the IOException
            // handler.
            for (int i = 0; i < files.size(); i++) {
                // Parts are named file0, file1 and so on, by list position.
                writePart(body, boundary, "name=\"file\"; filename=\"file" + i + "\"", files.get(i));
            }
            // The closing delimiter adds a trailing "--" after the boundary to end the multipart
            // body.
            body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            // The whole body is built in memory before anything is sent.
            return response(post(open(url, true), "multipart/form-data; boundary=" + boundary, body.toByteArray()));
        } catch (IOException e) {
            return error(e);
        }
    }

    /**
     * 引数のURLに対して、テキストデータとI/Fファイルダウンロードの通信を行う
     *
     * @param url 送信先
     * @param md5 md5チェックサム
     * @return レスポンス
     */
    public ResponseData request(final String url, final String text, byte[] md5) {
        try {
            // The text goes out as text/xml, and the reply bytes are checked against md5 before
            // decoding.
            return verified(postText(url, text), md5);
        } catch (IOException e) {
            return error(e);
        }
    }

    /**
     * リクエストのContent-Typeを設定しないで送信を行う
     *
     * @param url 送信先
     * @param xml 送信xmlデータ
     * @return レスポンス
     */
    public ResponseData requestNoMime(final String url, final String xml) {
        try {
            // Passing null as the content type makes post skip the Content-Type header.
            return response(post(open(url, true), null, xml.getBytes("UTF-8")));
        } catch (IOException e) {
            return error(e);
        }
    }

    /**
     * リクエストを受け付けるために送信データをチャンク化するかしないか
     *
     * @return チャンク化するとき true
     */
    public boolean isTransferEncodingChunked() {
        return mTransferEncodingChunked;
    }

    /**
     * リクエストを受け付けるために送信データをチャンク化するかしないか
     *
     * @param flag 　チャンク化するかどうかの設定値
     */
    public void setTransferEncodingChunked(boolean flag) {
        mTransferEncodingChunked = flag;
    }

    /**
     * 接続のタイムアウト時間をミリ秒単位で設定する
     *
     * @param msec タイムアウト時間
     * @return 設定時のエラーの有無
     */
    public boolean setTimeout(int msec) {
        // For example, setTimeout(-1) returns true and keeps the previous timeout, while a valid
        // value returns false.
        if (msec < 0) {
            return true;
        }
        mTimeout = msec;
        return false;
    }

    // 設定と認証ヘッダを付けた接続を開く
    private HttpURLConnection open(final String url, final boolean sendsBody) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) (new URL(url)).openConnection();
        configure(connection, sendsBody);
        // Set after configure, but before the request is sent, as every header must be.
        connection.setRequestProperty("Authorization", "Bearer " + mAccessToken);
        return connection;
    }

    // text/xml の UTF-8 本文として POST する
    private byte[] postText(final String url, final String text) throws IOException {
        return post(open(url, true), "text/xml; charset=UTF-8", text.getBytes("UTF-8"));
    }

    // タイムアウトを設定し、本文を送る接続は設定に従いチャンク化する
    private void configure(HttpURLConnection connection, final boolean sendsBody) {
        // Must be set before connecting, which is why configure runs inside open ahead of any I/O.
        connection.setConnectTimeout(mTimeout);
        connection.setReadTimeout(mTimeout);
        if (sendsBody && mTransferEncodingChunked) {
            // A chunk length of 0 asks HttpURLConnection for its default chunk size.
            connection.setChunkedStreamingMode(0);
        }
    }

    // 本文を POST し、応答を読む (contentType が null なら Content-Type を設定しない)
    private byte[] post(HttpURLConnection connection, final String contentType, final byte[] body) throws IOException {
        // The method and headers must be set before getOutputStream, because writing the body
        // starts the request.
        connection.setRequestMethod("POST");
        if (contentType != null) {
            connection.setRequestProperty("Content-Type", contentType);
        }
        connection.setDoOutput(true);
        try (OutputStream os = connection.getOutputStream()) {
            os.write(body);
        }
        // read calls getResponseCode, which waits for the server to reply to the body just
        // written.
        return read(connection);
    }

    // 200 なら応答本文を返し、それ以外はエラーを出力して null を返す (どちらも切断する)
    private byte[] read(HttpURLConnection connection) throws IOException {
        final int responseCode = connection.getResponseCode();
        // Only 200 counts as success, so a 201 or 204 reply is also printed and returned as null.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            System.err.println("[error] code:" + responseCode + " " + connection.getResponseMessage());
            connection.disconnect();
            return null;
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // Copies in 4096-byte blocks until read returns -1, and always disconnects afterwards.
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                content.write(buffer, 0, n);
            }
        } finally {
            connection.disconnect();
        }
        return content.toByteArray();
    }

    // multipart/form-data の一部分を書き込む
    private static void writePart(ByteArrayOutputStream body, final String boundary, final String disposition,
                                  final byte[] data) throws IOException {
        // Each part is "--boundary", a Content-Disposition line, a blank line, the data and a
        // CRLF, with no per-part Content-Type.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; " + disposition + "\r\n\r\n")
                .getBytes("UTF-8"));
        body.write(data);
        body.write("\r\n".getBytes("UTF-8"));
    }

    // 受信したバイト列の MD5 が md5 と一致すれば応答を返す
    private static ResponseData verified(final byte[] content, final byte[] md5) throws IOException {
        try {
            // A null body from a non-200 reply skips the check. md5 is compared as the raw 16-byte
            // digest, so a hex text form never matches.
            if (content != null && !MessageDigest.isEqual(MessageDigest.getInstance("MD5").digest(content), md5)) {
                System.err.println("[error] md5 mismatch");
                return new ResponseData();
            }
        } catch (NoSuchAlgorithmException e) {
            // Wrapped as an IOException so that the callers' catch blocks also handle it.
            throw new IOException(e);
        }
        return response(content);
    }

    // 応答本文を UTF-8 として ResponseData にする (null なら空の ResponseData)
    private static ResponseData response(final byte[] content) throws IOException {
        return content == null ? new ResponseData() : new ResponseData(new String(content, "UTF-8"));
    }

    // 例外をエラーとして出力し、空の ResponseData を返す
    private static ResponseData error(IOException e) {
        // Gives the same empty result as a non-200 reply, so callers cannot tell the two apart
        // from the ResponseData alone.
        System.err.println("[error] " + e);
        return new ResponseData();
    }
}
