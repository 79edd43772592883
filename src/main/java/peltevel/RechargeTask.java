/*
 * Submits one card recharge to the server's recharge page. It resolves or reuses the session's
 * host index and posts the token, card number, card password and amount. On acceptance it passes
 * the returned account name and phone to GameController.onRechargeAccepted, which starts status
 * polling. Every failure path reports through showNotice.
 */
package peltevel;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class RechargeTask implements Runnable {

    private final GameSession session;
    private final GameController controller;
    private final String token;
    private final String cardNumber;
    private final String cardPassword;
    private final int amount;
    private final ServerApi api;

    RechargeTask(ServerApi api, GameSession session, GameController controller, String token, String cardNumber, String cardPassword, int amount) {
        this.api = api;
        this.session = session;
        this.controller = controller;
        this.token = token;
        this.cardNumber = cardNumber;
        this.cardPassword = cardPassword;
        this.amount = amount;
    }

    public final void run() {
        if (session.getHostIndex() == -1) {
            // A value of -1 before and after this lookup means no host is available, and the task
            // stops without sending anything.
            int hostIndex = ServerApi.resolveHost(api, session.getCurrentProduct().getHostKey());
            session.setHostIndex(hostIndex);
        }
        if (session.getHostIndex() == -1) {
            controller.showNotice("Recharge failure, network failure");
            return;
        }
        if (session.getHostIndex() != 0 && ServerApi.isHostRotationEnabled()) {
            // Only non-primary hosts trigger a switch, and only when rotation is enabled.
            ServerApi.switchHost(api, session.getHostIndex());
        }
        try {
            String url = new StringBuffer().append("http://").append(ServerApi.getHosts(api)[session.getHostIndex()]).append("/v4/getmz.jsp").toString();
            HttpConnection connection;
            (connection = (HttpConnection) Connector.open(url)).setRequestMethod("POST");
            if (session.getHostIndex() != 0) {
                // The X-Online-Host header names host 0 when the request goes through another
                // host.
                connection.setRequestProperty("X-Online-Host", ServerApi.getHosts(api)[0]);
            }
            DataOutputStream stream;
            (stream = connection.openDataOutputStream()).writeUTF(token);
            stream.writeUTF(cardNumber);
            stream.writeUTF(cardPassword);
            stream.writeInt(amount);
            stream.flush();
            int responseCode;
            if ((responseCode = connection.getResponseCode()) == 200) {
                DataInputStream input;
                // Reply layout: an int status, where 1 means accepted and is followed by two UTF
                // strings, the account name and then the phone. Any other status is reported as a
                // failed recharge.
                if ((input = connection.openDataInputStream()).readInt() == 1) {
                    String accountName = input.readUTF();
                    String phone = input.readUTF();
                    controller.onRechargeAccepted(accountName, phone);
                } else {
                    controller.showNotice("Recharge fail");
                }
            } else {
                // The HTTP code is appended directly after the text.
                controller.showNotice(new StringBuffer().append("Recharge fails, an error").append(responseCode).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            controller.showNotice("Recharge failure, network failure");
        }
    }
}
