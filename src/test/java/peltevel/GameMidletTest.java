/*
 * Runs the MIDlet in headless MicroEmulator with in-memory record stores, against a local
 * PaymentServer and an SMS connection class that records what it sends, and drives the screens by
 * calling the form's commands directly. Before each test a fresh MIDlet boots with the server not
 * paid and SMS sending refused, so the first attempt on each payment path fails. Tests then wait
 * for screen text or for the URL request the emulator logs, and switch payment or sending on to
 * reach the retry paths.
 */
package peltevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.cldc.sms.Connection;
import org.microemu.log.Logger;

import com.sun.net.httpserver.HttpServer;

import paymentserver.PaymentServer;

/** Boots GameMidlet in headless MicroEmulator, as the program starts, against the stand-ins in stubs/. */
public class GameMidletTest {

    /**
     * Every emulator log message lands here; URL requests from the MIDlet appear as logged
     * messages.
     */
    private static final Vector<String> logged = new Vector<>();
    private static HttpServer server;
    private MIDlet midlet;
    private PaymentForm form;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves all tests; it is restarted only where a test stops it.
        server = PaymentServer.start();
        Logger.addAppender(event -> logged.add(event.getMessage()));
    }

    @Before
    public void startMidlet() throws Exception {
        PaymentServer.setPaid(false);
        Connection.setSendingAllowed(false);
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "peltevel.GameMidlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        awaitForm();
    }

    private void awaitForm() {
        // Waits for a PaymentForm other than the last one seen, so after a restart the old
        // MIDlet's form is not taken.
        await(() -> Display.getDisplay(midlet).getCurrent() instanceof PaymentForm && Display.getDisplay(midlet).getCurrent() != form);
        form = (PaymentForm) Display.getDisplay(midlet).getCurrent();
    }

    private static void await(BooleanSupplier condition) {
        // Polls for up to 10 seconds, yielding between checks, and fails with "timed out" after
        // that.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.yield();
        }
    }

    private String screen() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            // Only StringItems count, which is the text show appends; the choice group and fields
            // are skipped.
            if (form.get(i) instanceof StringItem) {
                text.append(((StringItem) form.get(i)).getText());
            }
        }
        return text.toString();
    }

    private void awaitScreen(String text) {
        await(() -> screen().contains(text));
    }

    private void press(String label) {
        // The form matches commands by label, so a new Command with the right label acts like
        // pressing it.
        form.commandAction(new Command(label, Command.SCREEN, 1), form);
    }

    /**
     * Item 1 is the choice group, right after the screen text.
     */
    private void choose(int option) {
        ((ChoiceGroup) form.get(1)).setSelectedIndex(option, true);
    }

    /**
     * Fields start at item 1; values left out keep their default text.
     */
    private void type(String... values) {
        for (int i = 0; i < values.length; i++) {
            ((TextField) form.get(i + 1)).setString(values[i]);
        }
    }

    private void awaitEnd() {
        await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    private static void awaitUrlRequest(String url) {
        await(() -> logged.contains("Message: info: MIDlet requests that the device handle the following URL: " + url));
    }

    /** Buy, then No to certification: the payment options. */
    private void choosePayment(int option) {
        // Buy leads to certification, No skips it, and the chosen option then picks SMS, K-coins
        // or card recharge.
        press("Buy");
        press("No");
        choose(option);
        press("OK");
    }

    /** Buy, Yes: certifies with the server, which saves its settings and ends the MIDlet. */
    private void certify() {
        press("Buy");
        press("Yes");
        awaitEnd();
    }

    @Test
    public void exitScreenOffersTheGameMoreGamesAndExit() throws Exception {
        // The first screen is the free trial offer; More games requests the games URL and ends the
        // MIDlet, after which a new boot is ended with Exit.
        awaitScreen("Buy the full game?");
        press("More games");
        awaitUrlRequest("http://127.0.0.1:18765/games");
        awaitEnd();
        startMidlet();
        press("Exit");
        awaitEnd();
    }

    @Test
    public void certificationSavesTheServerSettingsAndTheNextStartListsTheLinks() {
        certify();
        GameSession saved = new GameSession();
        saved.init();
        assertFalse(saved.getCurrentProduct().requiresLogin());
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // The restarted MIDlet reads the saved record, which lists the server's game links.
        midlet = MIDletBridge.getCurrentMIDlet();
        awaitForm();
        awaitScreen("Choose a game");
        // Index 1 is the second link in the saved settings; its URL is the one the request must
        // carry.
        choose(1);
        press("Open");
        awaitUrlRequest("http://127.0.0.1:18765/games/tank-battle");
    }

    @Test
    public void smsPurchase() {
        choosePayment(0);
        // Sending is refused at boot, so the first SMS fails and the retry screen appears.
        awaitScreen("Sending the SMS failed");
        Connection.setSendingAllowed(true);
        press("Retry");
        awaitScreen("Purchase successful, purchase code 5821");
        assertEquals("10661234", Connection.getLastNumber());
        assertEquals("PAY1001", Connection.getLastText());
    }

    @Test
    public void kCoinPurchase() {
        choosePayment(1);
        type("alice", "secret");
        press("Login");
        // The server is not paid yet, so the balance is 0 and the first Buy fails.
        awaitScreen("Balance: 0 K-coins");
        press("Buy");
        awaitScreen("Failure to purchase");
        PaymentServer.setPaid(true);
        press("Retry");
        awaitScreen("Purchase successful, purchase code ");
    }

    @Test
    public void cardRechargePollsUntilTheResultThenOffersToBuy() {
        choosePayment(2);
        type("12345", "6789");
        press("OK");
        // The first card order fails because the server is not paid.
        awaitScreen("Recharge fail");
        PaymentServer.setPaid(true);
        // Retry reopens the recharge form with empty card fields, so they are typed again while
        // the amount keeps its default of 10.
        press("Retry");
        type("12345", "6789");
        press("OK");
        awaitScreen("Recharge successful: 0 pending, 1000 in all");
        press("Buy");
        awaitScreen("left to pay");
    }

    @Test
    public void smsOfAnotherTypeCarriesTheInfoWithTheSerialNumberBeforeQ() {
        certify();
        Connection.setSendingAllowed(true);
        // A fresh controller reads the certified settings from the record store, so the SMS
        // carries that product's info and goes to its number.
        new GameController().startPurchase();
        await(() -> "PAY2002CERT070Q88".equals(Connection.getLastText()));
        assertEquals("10665678", Connection.getLastNumber());
    }

    @Test
    public void loginFailsWithNoHostUpAndWithAnEmptyUser() throws Exception {
        choosePayment(1);
        // With the server stopped no host answers, so login ends with the network failure message.
        server.stop(0);
        try {
            type("alice", "secret");
            press("Login");
            awaitScreen("Login failed");
            assertEquals("Login failed, network failure", screen());
        } finally {
            // Restarted in finally so the rest of this test and the later tests still have a
            // server.
            server = PaymentServer.start();
        }
        press("Retry");
        // With the server back up, an empty user gives the bare "Login failed" text with no reason
        // after it.
        type("", "secret");
        press("Login");
        awaitScreen("Login failed");
        assertEquals("Login failed", screen());
    }
}
