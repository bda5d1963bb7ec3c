package ai.fd.stml.com.client;

/**
 * サーバから返ってきたレスポンスを格納する
 *
 */
public class ResponseData {
    private String mMessage;

    /**
     * コンストラクタ
     */
    public ResponseData() {}

    public ResponseData(String message) {
        // A null message here means getXML also returns null.
        mMessage = message;
    }

    /**
     * サーバからのレスポンスの文字列を返す
     * レスポンスが設定されていない場合は null を返す。
     *
     * @return xml文字列
     */
    public String getXML() {
        return mMessage;
    }
}
