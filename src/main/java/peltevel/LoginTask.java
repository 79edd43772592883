/*
 * Performs one login request on whatever thread runs it. It resolves or reuses a server host index
 * and posts the username and password. It then reports the balance or an error to GameController.
 * A host index of -1 in the session means unresolved. The index is resolved here once and stored
 * in the session, so later tasks reuse it.
 */
package peltevel;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class LoginTask implements Runnable {

    private final GameSession session;
    private final GameController controller;
    private final String username;
    private final String password;
    private final ServerApi api;

    LoginTask(ServerApi api, GameSession session, GameController controller, String username, String password) {
        this.api = api;
        this.session = session;
        this.controller = controller;
        this.username = username;
        this.password = password;
    }

    public final void run() {
        if (session.getHostIndex() == -1) {
            // The lookup key comes from the current product. A result of -1 means no host could be
            // resolved.
            int hostIndex = ServerApi.resolveHost(api, session.getCurrentProduct().getHostKey());
            session.setHostIndex(hostIndex);
        }
        if (session.getHostIndex() == -1) {
            controller.showError("Login failed, network failure");
            return;
        }
        if (session.getHostIndex() != 0 && ServerApi.isHostRotationEnabled()) {
            // Switching happens only for a non-primary host and only when rotation is enabled in
            // ServerApi.
            ServerApi.switchHost(api, session.getHostIndex());
        }
        try {
            String url = new StringBuffer().append("http://").append(ServerApi.getHosts(api)[session.getHostIndex()]).append("/v4/getkb.jsp").toString();
            HttpConnection connection;
            (connection = (HttpConnection) Connector.open(url)).setRequestMethod("POST");
            if (session.getHostIndex() != 0) {
                // On a non-primary host, the standard X-Online-Host header names host 0 as the
                // intended destination.
                connection.setRequestProperty("X-Online-Host", ServerApi.getHosts(api)[0]);
            }
            DataOutputStream stream;
            (stream = connection.openDataOutputStream()).writeUTF(username);
            stream.writeUTF(password);
            stream.flush();
            int responseCode;
            if ((responseCode = connection.getResponseCode()) == 200) {
                DataInputStream input;
                // Reply layout: an int status, where 1 means success. On success a UTF string
                // follows and is skipped, then the message string and an int balance.
                if ((input = connection.openDataInputStream()).readInt() == 1) {
                    input.readUTF();
                    String message = input.readUTF();
                    int balance = input.readInt();
                    controller.showBalance(balance, message);
                } else {
                    controller.showError("Login failed");
                }
            } else {
                // The HTTP code is appended directly after the text with no separator.
                controller.showError(new StringBuffer().append("Login failed, error").append(responseCode).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            controller.showError("Login failed, network failure");
        }
    }
}
