/*
 * Posts one coin purchase to the server's buy page using the same host resolution and caching
 * scheme as the other tasks. A purchase code is passed to GameController.onBuySuccess on success.
 * Every failure path ends in showMessage.
 */
package peltevel;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class PurchaseTask implements Runnable {

    private final GameSession session;
    private final GameController controller;
    private final String token;
    private final int amount;
    private final ServerApi api;

    PurchaseTask(ServerApi api, GameSession session, GameController controller, String token, int amount) {
        this.api = api;
        this.session = session;
        this.controller = controller;
        this.token = token;
        this.amount = amount;
    }

    public final void run() {
        if (session.getHostIndex() == -1) {
            // The resolved index is cached in the session, so later tasks skip this lookup.
            int hostIndex = ServerApi.resolveHost(api, session.getCurrentProduct().getHostKey());
            session.setHostIndex(hostIndex);
        }
        if (session.getHostIndex() == -1) {
            controller.showMessage("Purchase of failure, network failure");
            return;
        }
        if (session.getHostIndex() != 0 && ServerApi.isHostRotationEnabled()) {
            // Only non-primary hosts trigger a switch, and only when rotation is enabled.
            ServerApi.switchHost(api, session.getHostIndex());
        }
        try {
            String url = new StringBuffer().append("http://").append(ServerApi.getHosts(api)[session.getHostIndex()]).append("/v4/buy.jsp").toString();
            HttpConnection connection = (HttpConnection) Connector.open(url);
            // Unlike the other tasks, this header is set before the method. Both calls come before
            // the output stream is opened, which is what the connection needs.
            if (session.getHostIndex() != 0) {
                connection.setRequestProperty("X-Online-Host", ServerApi.getHosts(api)[0]);
            }
            connection.setRequestMethod("POST");
            DataOutputStream stream;
            (stream = connection.openDataOutputStream()).writeUTF(token);
            // The body is the token as a UTF string and the amount as an int, which buyWithCoins
            // gives in hundredths.
            stream.writeInt(amount);
            stream.flush();
            int responseCode;
            if ((responseCode = connection.getResponseCode()) == 200) {
                DataInputStream input;
                // Reply layout: an int status, where 1 means success and is followed by an int
                // purchase code. Any other status counts as failure.
                if ((input = connection.openDataInputStream()).readInt() == 1) {
                    int purchaseCode = input.readInt();
                    controller.onBuySuccess(purchaseCode);
                } else {
                    controller.showMessage("Failure to purchase");
                }
            } else {
                // The HTTP code is appended straight after the text.
                controller.showMessage(new StringBuffer().append("Purchase failed, error").append(responseCode).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            controller.showMessage("Purchase of failure, network failure");
        }
    }
}
