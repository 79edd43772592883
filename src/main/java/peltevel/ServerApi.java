/*
 * Talks to the payment server by HTTP POST and sends SMS, starting a new thread for each request
 * so the screen does not block, and reports back through GameController calls made from that
 * thread. The host list comes from the product's host key and is resolved once per session: the
 * index of the first host that answers is cached in the session, and later requests go to that
 * host. A request through a gateway carries the server's own host in X-Online-Host. Login,
 * purchase and recharge run in task classes that receive this object, the session and the
 * controller.
 */
package peltevel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/** The payment server and the phone's SMS, each request on a thread of its own. */
final class ServerApi {

    /**
     * Null until resolveHost fills it, so open can only run after a host has been resolved.
     */
    private String[] hosts;

    static String[] getHosts(ServerApi api) {
        return api.hosts;
    }

    /** Takes the hosts from the key (comma separated) and returns the index of the first that answers, or -1. */
    static int resolveHost(ServerApi api, String hostKey) {
        // Splits on commas: "server,gw1" gives server then gw1, and a key with no comma gives a
        // single host.
        Vector found = new Vector();
        int start = 0;
        int end;
        while ((end = hostKey.indexOf(',', start)) != -1) {
            found.addElement(hostKey.substring(start, end));
            start = end + 1;
        }
        found.addElement(hostKey.substring(start));
        api.hosts = new String[found.size()];
        found.copyInto(api.hosts);
        // A host counts as up if a POST to / returns any status at all; the code itself is not
        // checked, only that no IOException was thrown.
        for (int i = 0; i < api.hosts.length; i++) {
            try {
                HttpConnection connection = open(api, i, "/");
                connection.getResponseCode();
                connection.close();
                return i;
            } catch (IOException e) {
                // down: try the next host
            }
        }
        return -1;
    }

    /** One payment server: the gateway that answered is used as it is. */
    static boolean isHostRotationEnabled() {
        return false;
    }

    static void switchHost(ServerApi api, int index) {
        // Rotation is disabled (isHostRotationEnabled): the hosts keep their order.
    }

    private static HttpConnection open(ServerApi api, int index, String path) throws IOException {
        HttpConnection connection = (HttpConnection) Connector.open(new StringBuffer().append("http://").append(api.hosts[index]).append(path).toString());
        connection.setRequestMethod("POST");
        // Index 0 is the server itself; any other index is a gateway, which learns from
        // X-Online-Host which host to forward the request to.
        if (index != 0) {
            connection.setRequestProperty("X-Online-Host", api.hosts[0]);
        }
        return connection;
    }

    final void login(String username, String password, GameController controller, GameSession session) {
        new Thread(new LoginTask(this, session, controller, username, password)).start();
    }

    final void buy(String token, int amount, GameController controller, GameSession session) {
        new Thread(new PurchaseTask(this, session, controller, token, amount)).start();
    }

    final void placeOrder(String token, String cardNumber, String cardPassword, int amount, GameController controller, GameSession session) {
        new Thread(new RechargeTask(this, session, controller, token, cardNumber, cardPassword, amount)).start();
    }

    /**
     * On failure the controller resumes its screen; on success it is given the open answer stream
     * to read.
     */
    final void checkStatus(final String info, final String token, final GameController controller, final GameSession session) {
        new Thread(new Runnable() {
            public void run() {
                DataInputStream answer;
                try {
                    answer = requestSettings(info, token, session);
                } catch (Exception e) {
                    e.printStackTrace();
                    controller.resume();
                    return;
                }
                controller.restoreState(answer);
            }
        }).start();
    }

    /** The same request as checkStatus, with no screen: the answer is loaded into the session. */
    final void verify(final String info, final String token, final GameSession session) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // load catches its own IOException, so only failures of the request itself
                    // reach this catch.
                    session.load(requestSettings(info, token, session));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private DataInputStream requestSettings(String info, String token, GameSession session) throws IOException {
        // Resolution happens on the first request only; later requests reuse the cached index
        // without checking that host again.
        if (session.getHostIndex() == -1) {
            session.setHostIndex(resolveHost(this, session.getCurrentProduct().getHostKey()));
        }
        if (session.getHostIndex() == -1) {
            throw new IOException("network failure");
        }
        HttpConnection connection = open(this, session.getHostIndex(), "/v4/getinfo.jsp");
        DataOutputStream stream = connection.openDataOutputStream();
        // The body is info then token as modified-UTF strings; the answer uses the session's
        // binary format.
        stream.writeUTF(info);
        stream.writeUTF(token);
        stream.flush();
        int responseCode = connection.getResponseCode();
        // Any status other than 200 becomes an IOException whose message is error followed by the
        // code, such as error500.
        if (responseCode != 200) {
            throw new IOException(new StringBuffer().append("error").append(responseCode).toString());
        }
        return connection.openDataInputStream();
    }

    final void sendSms(final String text, final String number, final GameController controller) {
        new Thread(new Runnable() {
            public void run() {
                boolean sent = false;
                try {
                    MessageConnection connection = (MessageConnection) Connector.open(new StringBuffer().append("sms://").append(number).toString());
                    TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                    message.setPayloadText(text);
                    connection.send(message);
                    connection.close();
                    sent = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Called once whether sending succeeded or threw, with true only when send
                // returned.
                controller.onPurchaseResult(sent);
            }
        }).start();
    }

    final void startCardRecharge(String text, int purchaseCode, GameController controller) {
        // The purchase code, written as decimal digits, is used as the number the SMS is sent to.
        sendSms(text, String.valueOf(purchaseCode), controller);
    }
}
