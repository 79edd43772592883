// Stand-in for the phone's SMS, a device: MicroEmulator's Connector opens "sms://number" with this class.
// SMS here is billing, so sending fails unless a test lets it through; the last number and text sent are kept.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    private static boolean sendingAllowed;
    private static String lastNumber;
    private static String lastText;

    private String number;

    /** For tests only: lets the SMS through, or not. */
    public static void setSendingAllowed(boolean allowed) {
        sendingAllowed = allowed;
    }

    public static String getLastNumber() {
        return lastNumber;
    }

    public static String getLastText() {
        return lastText;
    }

    public javax.microedition.io.Connection open(String name) {
        number = name.substring("sms://".length());
        return this;
    }

    /**
     * Any type gives a text message here, whereas JSR 120 rejects unknown types with
     * IllegalArgumentException.
     */
    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) throws IOException {
        if (!sendingAllowed) {
            throw new IOException("SMS not sent: no billing on this device");
        }
        lastNumber = number;
        lastText = ((Text) message).text;
    }

    public void close() {
    }

    private static final class Text implements TextMessage {

        private String text;

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
