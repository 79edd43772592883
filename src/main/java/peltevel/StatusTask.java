/*
 * Asks the server once for the status of a recharge. It resolves or reuses the session's host
 * index and posts the token and phone number. A final result goes to GameController. An undecided
 * result makes the controller start another background poll. Network and HTTP failures are
 * reported through showNotice, the same channel as a failed recharge.
 */
package peltevel;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class StatusTask implements Runnable {

    private final GameSession session;
    private final GameController controller;
    private final String token;
    private final String phoneNumber;
    private final ServerApi api;

    StatusTask(ServerApi api, GameSession session, GameController controller, String token, String phoneNumber) {
        this.api = api;
        this.session = session;
        this.controller = controller;
        this.token = token;
        this.phoneNumber = phoneNumber;
    }

    public final void run() {
        if (session.getHostIndex() == -1) {
            // An unresolved index of -1 is looked up here and cached in the session for later
            // requests.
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
            String url = new StringBuffer().append("http://").append(ServerApi.getHosts(api)[session.getHostIndex()]).append("/v4/getstatus.jsp").toString();
            HttpConnection connection;
            (connection = (HttpConnection) Connector.open(url)).setRequestMethod("POST");
            if (session.getHostIndex() != 0) {
                // The X-Online-Host header names host 0 when a non-primary host is used.
                connection.setRequestProperty("X-Online-Host", ServerApi.getHosts(api)[0]);
            }
            DataOutputStream stream;
            (stream = connection.openDataOutputStream()).writeUTF(token);
            stream.writeUTF(phoneNumber);
            stream.flush();
            int responseCode;
            if ((responseCode = connection.getResponseCode()) == 200) {
                DataInputStream input;
                int status;
                // Status 1 is followed by three ints and a UTF string. Status 0 means the recharge
                // failed. Any other value means not yet decided.
                if ((status = (input = connection.openDataInputStream()).readInt()) == 1) {
                    int pending = input.readInt();
                    int total = input.readInt();
                    int unit = input.readInt();
                    String statusText = input.readUTF();
                    controller.onStatusLoaded(pending, total, unit, statusText);
                } else if (status == 0) {
                    controller.showNotice("Recharge fail");
                } else {
                    // There is no delay before the next poll is started.
                    controller.startBackgroundTask();
                }
            } else {
                // The HTTP code is appended straight after the text with no separator.
                controller.showNotice(new StringBuffer().append("Recharge fails, an error").append(responseCode).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            controller.showNotice("Recharge failure, network failure");
        }
    }
}
