// ClientComCtrl の使用例。実行: java -cp target/classes example/Example.java URL [TOKEN]
import ai.fd.stml.com.client.ClientComCtrl;

public class Example {
    public static void main(String[] args) throws Exception {
        // A second argument becomes the Bearer token in the Authorization header.
        ClientComCtrl client = args.length > 1 ? new ClientComCtrl(args[1]) : new ClientComCtrl();
        // Posts the text, source and target languages as a form; getXML gives null unless the
        // status is 200.
        System.out.println(client.request(args[0], "こんにちは", "ja", "en").getXML());
        System.out.println(client.request(args[0]).getXML());
    }
}
