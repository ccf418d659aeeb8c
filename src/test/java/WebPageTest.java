/*
 * Listens to the emulator's messages before start so that none is missed. It then presses LEFT
 * three times and SELECT on the title and waits up to 5000 for a first message. It checks that the
 * message text ends with the portal address and that the canvas is back in state 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class WebPageTest {
    @Test
    public void titleEntrySixAsksThePhoneToOpenThePortal() {
        final List messages = new ArrayList();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.add(text);
            }
        });
        Phone.start();
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.SELECT);
        Phone.waitUntil("the URL request", 5000, new Phone.Check() {
            public boolean ok() {
                return !messages.isEmpty();
            }
        });
        assertTrue(messages.get(0).toString(), messages.get(0).toString().endsWith("http://wap.portal.example"));
        assertEquals(2, Phone.num("MainCanvas.state"));
    }
}
