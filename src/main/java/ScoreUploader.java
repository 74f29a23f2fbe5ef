import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// Sends the score requests to the score server (JAD attribute Score-Server)
public class ScoreUploader implements Runnable {

    // The line the server answers when a score is stored
    private static final String STORED = "INF/Wynik zostal wprowadzony.";

    // Requests made and not yet sent
    private static Vector pending = new Vector();

    public ScoreUploader(String path) {
        pending.addElement(path);
    }

    // Sends every pending request in turn; hands on the first reply that is
    // not STORED (else the last), or the failure
    public void run() {
        String reply = null;
        String server = GameScreen.midlet.getAppProperty("Score-Server");
        try {
            while (pending.size() > 0) {
                String path = (String) pending.elementAt(0);
                pending.removeElementAt(0);
                HttpConnection c = (HttpConnection) Connector.open(server + path);
                try {
                    InputStream in = c.openInputStream();
                    StringBuffer line = new StringBuffer();
                    int ch;
                    while ((ch = in.read()) != -1 && ch != '\n') {
                        line.append((char) ch);
                    }
                    in.close();
                    if (reply == null || reply.equals(STORED)) {
                        reply = line.toString();
                    }
                } finally {
                    c.close();
                }
            }
        } catch (Exception e) {
            // the next upload makes both requests anew
            pending.removeAllElements();
            reply = e.toString();
        }
        GameScreen.instance.setInfoText(reply);
    }
}
