/*
 * Drives the in-game payment flow. It owns a GameSession, a PaymentForm screen and a ServerApi.
 * User actions from the screen become SMS sends or server requests. Results reported back by the
 * api and the task classes pick the next screen. Amounts are counted in whole units: totalAmount
 * minus the session's paid total is what is still owed, and dividing that by the current product's
 * price gives the number of messages. The session must be initialised in the constructor before
 * anything reads its current product. showExitScreen must run before quit, openLink, openMoreGames
 * or an exit through resume, because it is what stores the MIDlet.
 */
package peltevel;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class GameController implements GameConstants {

    private String account;
    private String phoneNumber;
    private String statusText;
    private int totalAmount;
    private int purchaseCount;
    private int remaining;
    private int serialNumber;
    private boolean finished;
    private boolean purchased;
    private boolean exitPending;
    private boolean resumePending;
    private MIDlet midlet;
    private PaymentForm screen;
    private GameSession session;
    private ServerApi api;

    /**
     * Order matters here: the session is initialised before the screen is built, and the screen is
     * given this controller as its callback so its commands come back here.
     */
    public GameController() {
        api = new ServerApi();
        session = new GameSession();
        session.init();
        screen = new PaymentForm("Games to pay");
        screen.setCallback(this);
    }

    /**
     * Accepts every action whatever its arguments.
     */
    public final boolean allowAction(MIDlet midlet, Displayable displayable, int action, String label, int type) {
        return true;
    }

    /**
     * Products that require login go to the certification prompt before any amount is shown. Type
     * 1 products with a pending payment get a send prompt, and all other cases get the confirm
     * screen.
     */
    public final void updateProgress() {
        if (session.getCurrentProduct().requiresLogin()) {
            screen.showCertificationPrompt();
            return;
        }
        if (session.hasPending() && session.getCurrentProduct().getType() == 1) {
            // Integer division can give zero when less than one price is owed, so the count is
            // raised to 1. For example, total 10, paid 4 and price 2 give 3 messages, while total
            // 5, paid 4 and price 2 give 0, which becomes 1.
            remaining = (totalAmount - session.getPaidTotal()) / session.getCurrentProduct().getPrice();
            if (remaining == 0) {
                remaining = 1;
            }
            screen.showSmsSendPrompt(remaining, session.getCurrentProduct().getPrice());
        } else {
            showPaymentConfirm();
        }
    }

    public final void startPurchase() {
        screen.showSmsWaiting();
        Product product;
        // A type 1 product sends its channel code as the message body unchanged.
        if ((product = session.getCurrentProduct()).getType() == 1) {
            api.sendSms(product.getChannelCode(), product.getChannelInfo(), this);
            return;
        }
        StringBuffer buffer = new StringBuffer();
        System.out.println(new StringBuffer().append("channelCode:").append(product.getChannelCode()).toString());
        System.out.println(new StringBuffer().append("info:").append(session.getInfo()).toString());
        // The serial number is inserted in front of the 'Q' marker of the session info
        buffer.append(product.getChannelCode());
        // The session info must contain a 'Q', because indexOf returns -1 otherwise and substring
        // then throws. For example, channel code "AB", info "xyQz" and serial 7 give "ABxy7Qz".
        buffer.append(session.getInfo().substring(0, session.getInfo().indexOf('Q')));
        buffer.append(serialNumber);
        buffer.append(session.getInfo().substring(session.getInfo().indexOf('Q'), session.getInfo().length()));
        api.sendSms(buffer.toString(), product.getChannelInfo(), this);
    }

    /**
     * Each successful send adds one price to the session's paid total. Below totalAmount the
     * screen shows progress; at or above it the purchase completes.
     */
    public final void onPurchaseResult(boolean success) {
        if (success) {
            purchaseCount++;
            Product product = session.getCurrentProduct();
            session.setPaidTotal(session.getPaidTotal() + product.getPrice());
            if (session.getPaidTotal() < totalAmount) {
                // The second argument is the number of messages still to send, taken from the
                // count computed when the prompt was shown.
                screen.showSmsSentStatus(purchaseCount, remaining - purchaseCount, product.getTitle(),
                        product.getDescription(), product.getPrice(), product.getIconUrl());
            } else {
                // Only the amount over totalAmount is kept for next time. For example, total 5
                // with price 2 reaches 6 after three sends, and 1 stays in the paid total.
                session.setPaidTotal(session.getPaidTotal() - totalAmount);
                purchased = true;
                if (product.getType() == 1) {
                    screen.showPurchaseSuccess(product.getPurchaseCode());
                } else {
                    screen.showPurchaseDone();
                }
            }
        } else {
            screen.showSmsRetry();
        }
    }

    /**
     * Builds the same serial-stamped body as startPurchase and passes it, with the product's
     * purchase code, to a card recharge.
     */
    public final void startRecharge() {
        Product product = session.getCurrentProduct();
        StringBuffer buffer;
        // The serial number is inserted in front of the 'Q' marker of the session info
        (buffer = new StringBuffer()).append(product.getChannelCode());
        buffer.append(session.getInfo().substring(0, session.getInfo().indexOf('Q')));
        buffer.append(serialNumber);
        buffer.append(session.getInfo().substring(session.getInfo().indexOf('Q'), session.getInfo().length()));
        api.startCardRecharge(buffer.toString(), product.getPurchaseCode(), this);
    }

    public final void showLoginForm() {
        screen.showLoginForm();
    }

    /**
     * For login products a verify request is issued before the login itself. The login outcome
     * arrives through showBalance or showError, which LoginTask calls.
     */
    public final void loginAndCheck(String username, String password) {
        screen.showLoggingIn();
        if (session.getCurrentProduct().requiresLogin()) {
            api.verify(session.getInfo(), session.getToken(), session);
        }
        api.login(username, password, this, session);
    }

    public final void showError(String message) {
        screen.showRetryWithMessage(message);
    }

    /**
     * The login message is kept in phoneNumber, and buyWithCoins later sends it as the buy token.
     * The balance is compared in hundredths, so a total of 3 needs a balance of at least 300.
     */
    public final void showBalance(int balance, String message) {
        phoneNumber = message;
        if (totalAmount * 100 <= balance) {
            screen.showSufficientBalance(message, balance);
        } else {
            screen.showInsufficientBalance(message, balance);
        }
    }

    public final void buyWithCoins() {
        screen.showPayingWait();
        if (session.getCurrentProduct().requiresLogin()) {
            api.verify(session.getInfo(), session.getToken(), session);
        }
        // The amount is scaled by 100 to match the balance check in showBalance.
        api.buy(phoneNumber, totalAmount * 100, this, session);
    }

    public final void onBuySuccess(int purchaseCode) {
        screen.showPurchaseSuccess(purchaseCode);
        purchased = true;
    }

    public final void showMessage(String message) {
        screen.showRetryPaymentMessage(message);
    }

    public final void showRechargeForm() {
        screen.showRechargeForm();
    }

    public final void submitOrder(String token, String cardNumber, String cardPassword, int amount) {
        screen.showRechargeProgress();
        if (session.getCurrentProduct().requiresLogin()) {
            api.verify(session.getInfo(), session.getToken(), session);
        }
        // RechargeTask reports the outcome of the order through onRechargeAccepted or showNotice.
        api.placeOrder(token, cardNumber, cardPassword, amount, this, session);
    }

    /**
     * Stores the account name and phone from the accepted recharge, readable through getAccount
     * and getPhoneNumber, then starts polling.
     */
    public final void onRechargeAccepted(String accountName, String phone) {
        account = accountName;
        phoneNumber = phone;
        startBackgroundTask();
    }

    public final void startBackgroundTask() {
        // Each call starts a new thread. StatusTask calls this again when the status is neither 0
        // nor 1, so polling repeats until a final answer arrives.
        new Thread(new StatusPollTask(this, this)).start();
    }

    public final void showNotice(String message) {
        screen.showRetryRechargeMessage(message);
    }

    /**
     * phoneNumber is overwritten with the status text, while the screen receives the statusText
     * field.
     */
    public final void onStatusLoaded(int pending, int total, int unit, String text) {
        phoneNumber = text;
        screen.showRechargeSuccess(pending, total, unit, statusText);
    }

    public final void setReady() {
        finished = true;
    }

    public final void setDone() {
        finished = true;
    }

    public final void showRemaining() {
        int left = totalAmount - session.getPaidTotal();
        // The amount left is given in units and in hundredths. For example, total 5 and paid 2
        // give 3 and 300.
        screen.showBuyPrompt(left, left * 100, statusText, session.isAutoBuy());
    }

    public final void openLink(int index) {
        // A failed platform request is only printed, so the flow still goes on to the status check
        // or to exit.
        try {
            midlet.platformRequest(session.getItems()[index].getUrl());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Login products ask the server for status instead of closing the MIDlet.
        if (session.getCurrentProduct().requiresLogin()) {
            api.checkStatus(session.getInfo(), session.getToken(), this, session);
        } else {
            midlet.notifyDestroyed();
        }
    }

    public final void showExitScreen(MIDlet app) {
        // exitPending makes the next restoreState or resume destroy the MIDlet instead of resuming
        // payment.
        exitPending = true;
        midlet = app;
        if (session.getCurrentProduct().requiresLogin()) {
            screen.showFreeTrialOffer();
        } else {
            screen.showGameList(session.getItems());
        }
        Display.getDisplay(app).setCurrent(screen);
    }

    /**
     * Loads session state from the stream and saves it straight away. A pending exit is handled
     * before a pending resume.
     */
    public final void restoreState(DataInputStream stream) {
        session.load(stream);
        session.save();
        if (exitPending) {
            exitPending = false;
            midlet.notifyDestroyed();
            return;
        }
        if (resumePending) {
            // For price-1 products the target is capped at four units above what is already paid.
            // For example, paid 2 and total 10 become total 6, which gives 4 messages.
            if (session.getCurrentProduct().getPrice() == 1 && totalAmount - session.getPaidTotal() > 4) {
                totalAmount = session.getPaidTotal() + 4;
            }
            if (session.hasPending() && session.getCurrentProduct().getType() == 1) {
                remaining = (totalAmount - session.getPaidTotal()) / session.getCurrentProduct().getPrice();
                if (remaining == 0) {
                    remaining = 1;
                }
                screen.showSmsSendPrompt(remaining, session.getCurrentProduct().getPrice());
            } else {
                showPaymentConfirm();
            }
        }
    }

    /**
     * Clears resumePending before showing the confirm screen, so a second resume does nothing.
     */
    public final void resume() {
        if (exitPending) {
            exitPending = false;
            midlet.notifyDestroyed();
            return;
        }
        if (resumePending) {
            resumePending = false;
            showPaymentConfirm();
        }
    }

    public final void onConfirm(boolean confirmed) {
        if (confirmed) {
            // resumePending tells restoreState and resume that the status check was started from
            // this confirmation.
            resumePending = true;
            screen.showCertifyingWait();
            api.checkStatus(session.getInfo(), session.getToken(), this, session);
        } else {
            showPaymentConfirm();
        }
    }

    /**
     * The product price must be non-zero, or the division throws ArithmeticException. The same
     * round-up-to-1 rule as updateProgress applies.
     */
    private void showPaymentConfirm() {
        Product product = session.getCurrentProduct();
        remaining = (totalAmount - session.getPaidTotal()) / product.getPrice();
        if (remaining == 0) {
            remaining = 1;
        }
        screen.showSmsConfirm(product.getTitle(), product.getDescription(), remaining,
                product.getPrice(), product.getIconUrl());
    }

    public final void quit() {
        midlet.notifyDestroyed();
    }

    public final void openMoreGames() {
        try {
            midlet.platformRequest(session.getMoreGamesUrl());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (session.getCurrentProduct().requiresLogin()) {
            api.checkStatus(session.getInfo(), session.getToken(), this, session);
        } else {
            midlet.notifyDestroyed();
        }
    }

    public final void refresh() {
        showPaymentConfirm();
    }

    /**
     * Static accessors give other package classes access to the controller's private state.
     */
    static String getAccount(GameController controller) {
        return controller.account;
    }

    static String getPhoneNumber(GameController controller) {
        return controller.phoneNumber;
    }

    static GameSession getSession(GameController controller) {
        return controller.session;
    }

    static ServerApi getApi(GameController controller) {
        return controller.api;
    }
}
