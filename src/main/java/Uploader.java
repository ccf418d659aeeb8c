import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the purchase and score-upload messages as an SMS through WMA, on its own thread. The
 * outcome of the last send is polled through isSent and isFailed.
 */
public class Uploader implements Runnable {
    private static volatile boolean sent;
    private static volatile boolean failed;
    private String address;
    private String text;

    /**
     * A new sender clears the outcome of the previous send.
     */
    public static Uploader create() {
        sent = false;
        failed = false;
        return new Uploader();
    }

    public static boolean isSent() {
        return sent;
    }

    public static boolean isFailed() {
        return failed;
    }

    public void setMessage(String address, String text) {
        this.address = address;
        this.text = text;
    }

    public void run() {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open("sms://" + address);
            if (connection == null) {
                throw new IOException("no SMS service");
            }
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            sent = true;
        } catch (Exception e) {
            // No SMS service, or the send was refused.
            System.out.println("SMS to " + address + " not sent: " + e);
            failed = true;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
