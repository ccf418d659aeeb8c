import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

public class CharacterUnlockTest {
    /** Texts sent through an SMS service this test plugs in, as "address: text". */
    private final List sent = new ArrayList();
    private String address;
    /**
     * The last payload set; getPayloadText hands it back so send can read it from the message.
     */
    private String text;

    @Test
    public void theUnpaidUnlockFailsAndAPaidOneOpensTheCharacterAndSavesIt() throws Exception {
        Phone.start();
        Phone.chooseCharacter(1);
        Phone.waitFor("MainCanvas.state", 51);
        Phone.payUnpaid(27);
        assertFalse(Phone.is("MainCanvas.course2Cleared"));

        ImplFactory.registerGCF("sms", proxy(ConnectorDelegate.class));
        Phone.portrait();
        Phone.key(Phone.SELECT);
        Phone.waitFor("MainCanvas.state", 51);
        // Confirms the pay prompt; with the proxy in place the send completes.
        Phone.key(Phone.LEFT_SOFT);
        // back on character select, past the paint that granted the unlock and saved it
        Phone.portrait();
        // Exactly one message was sent, with the address and text the game builds for this unlock.
        assertEquals("[YOUR_SERVICE_CODE: YXBY15 99E193102 IF12]", sent.toString());
        assertTrue(Phone.is("MainCanvas.course2Cleared"));
        byte[] saved = RecordStore.openRecordStore("DLM", false).getRecord(1);
        // The saved record holds the unlock: byte 13 is 1 and byte 14 stays 0.
        assertEquals(1, saved[13]);
        assertEquals(0, saved[14]);
    }

    /** An SMS service: a connector for "sms://", a connection that sends, a text message. */
    private Object proxy(Class type) {
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {type}, new InvocationHandler() {
            // Methods other than the five handled return null, which also serves as the void
            // result of setPayloadText and send.
            public Object invoke(Object self, Method method, Object[] args) {
                String name = method.getName();
                if (name.equals("open")) {
                    // Strips the scheme so the recorded line starts with the bare address.
                    address = ((String) args[0]).substring("sms://".length());
                    return proxy(MessageConnection.class);
                } else if (name.equals("newMessage")) {
                    return proxy(TextMessage.class);
                } else if (name.equals("setPayloadText")) {
                    text = (String) args[0];
                } else if (name.equals("getPayloadText")) {
                    return text;
                } else if (name.equals("send")) {
                    sent.add(address + ": " + ((TextMessage) args[0]).getPayloadText());
                }
                return null;
            }
        });
    }
}
