/*
 * Shows each step of the purchase on one form, rebuilding its text, input items and commands every
 * time a show method runs, and turns a pressed command into a call on the GameController given to
 * setCallback. show keeps two parallel arrays, the commands it added and their action codes, so
 * commandAction finds the pressed label's position and perform switches on the code at that same
 * position. The choice group and text fields of the latest screen are kept so perform can read the
 * selection or typed values, and the token from a balance screen is kept for a later card order.
 */
package peltevel;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/** The payment screen: each show… replaces its content and commands; each command calls back the controller. */
final class PaymentForm extends Form implements CommandListener, GameConstants {

    /**
     * Action codes that each show method pairs with its labels and that perform switches on;
     * SHOW_REMAINING has no case of its own and reaches showRemaining through the default branch.
     */
    private static final int OPEN_LINK = 0;
    private static final int MORE_GAMES = 1;
    private static final int UPDATE_PROGRESS = 2;
    private static final int CONFIRM = 3;
    private static final int DECLINE = 4;
    private static final int CHOOSE_OPTION = 5;
    private static final int START_PURCHASE = 6;
    private static final int START_RECHARGE = 7;
    private static final int REFRESH = 8;
    private static final int SET_READY = 9;
    private static final int SET_DONE = 10;
    private static final int LOGIN = 11;
    private static final int LOGIN_FORM = 12;
    private static final int BUY_WITH_COINS = 13;
    private static final int RECHARGE_FORM = 14;
    private static final int SUBMIT_ORDER = 15;
    private static final int SHOW_REMAINING = 16;

    /**
     * Added once in the constructor and never removed by show, so Exit stays on every screen;
     * commandAction tests it before the screen's own commands.
     */
    private final Command exitCommand = new Command("Exit", Command.EXIT, 1);
    private GameController callback;
    /**
     * commands[i] triggers actions[i]; both start empty so that the first show has nothing to
     * remove.
     */
    private Command[] commands = new Command[0];
    private int[] actions = new int[0];
    /**
     * Set back to null by every show and set again only by showChoice or showFields, so perform
     * reads them only on screens that appended them.
     */
    private ChoiceGroup choice;
    private TextField[] fields;
    /**
     * Survives screen changes: set by the two balance screens and sent with the card fields when
     * SUBMIT_ORDER runs; empty until a balance screen has been shown.
     */
    private String token = "";

    PaymentForm(String title) {
        super(title);
        addCommand(exitCommand);
        setCommandListener(this);
    }

    final void setCallback(GameController callback) {
        this.callback = callback;
    }

    /**
     * Null text from the settings or the server becomes an empty string, since StringBuffer.append
     * would otherwise add the word null.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }

    /** Replaces the content by text and the commands, but Exit, by those labelled, each with its action. */
    private void show(String text, String[] labels, int[] codes) {
        // Order matters: the old items and commands go first, then the new commands are added with
        // priorities 1, 2, ... in label order, and only then are the arrays swapped; codes is kept
        // as given, so it must have one entry per label.
        deleteAll();
        for (int i = 0; i < commands.length; i++) {
            removeCommand(commands[i]);
        }
        Command[] shown = new Command[labels.length];
        for (int i = 0; i < labels.length; i++) {
            shown[i] = new Command(labels[i], Command.SCREEN, i + 1);
            addCommand(shown[i]);
        }
        actions = codes;
        commands = shown;
        choice = null;
        fields = null;
        // The text is always item 0, so any choice group or fields appended afterwards start at
        // index 1.
        append(text);
    }

    private void showChoice(String label, String[] options) {
        choice = new ChoiceGroup(label, ChoiceGroup.EXCLUSIVE, options, null);
        append(choice);
    }

    private void showFields(TextField[] shown) {
        fields = shown;
        for (int i = 0; i < shown.length; i++) {
            append(shown[i]);
        }
    }

    /**
     * The options follow the order of items, so the index OPEN_LINK passes on is an index into the
     * same links array.
     */
    final void showGameList(GameLink[] items) {
        show("Choose a game", new String[] {"Open", "More games"}, new int[] {OPEN_LINK, MORE_GAMES});
        String[] names = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            names[i] = items[i].getName();
        }
        showChoice("Games", names);
    }

    final void showFreeTrialOffer() {
        show("The free trial is over. Buy the full game?", new String[] {"Buy", "More games"}, new int[] {UPDATE_PROGRESS, MORE_GAMES});
    }

    final void showCertificationPrompt() {
        show("Certify this phone with the server?", new String[] {"Yes", "No"}, new int[] {CONFIRM, DECLINE});
    }

    /**
     * For title "T", description "D", count 2 and price 1 the text reads "T", "D", then "2 SMS at
     * 1 yuan each" on three lines; the order of PAYMENT_OPTIONS decides what CHOOSE_OPTION does
     * with the selection.
     */
    final void showSmsConfirm(String title, String description, int count, int price, String iconUrl) {
        show(new StringBuffer().append(text(title)).append("\n").append(text(description)).append("\n").append(count)
                .append(" SMS at ").append(price).append(" yuan each").toString(), new String[] {"OK"}, new int[] {CHOOSE_OPTION});
        showChoice("Pay by", PAYMENT_OPTIONS);
    }

    final void showSmsSendPrompt(int count, int price) {
        show(new StringBuffer().append(count).append(" SMS to send at ").append(price).append(" yuan each").toString(),
                new String[] {"OK", "Back"}, new int[] {START_PURCHASE, REFRESH});
    }

    final void showSmsSentStatus(int sent, int left, String title, String description, int price, String iconUrl) {
        show(new StringBuffer().append(text(title)).append("\n").append(text(description)).append("\n").append(sent)
                .append(" SMS sent, ").append(left).append(" left at ").append(price).append(" yuan each").toString(),
                new String[] {"Next", "Back"}, new int[] {START_PURCHASE, REFRESH});
    }

    /**
     * Retry and Resend lead to different controller calls: startPurchase runs again, Resend calls
     * startRecharge.
     */
    final void showSmsRetry() {
        show("Sending the SMS failed", new String[] {"Retry", "Resend", "Back"}, new int[] {START_PURCHASE, START_RECHARGE, REFRESH});
    }

    final void showPurchaseSuccess(int purchaseCode) {
        show(new StringBuffer().append("Purchase successful, purchase code ").append(purchaseCode).toString(),
                new String[] {"OK"}, new int[] {SET_READY});
    }

    final void showPurchaseDone() {
        show("Purchase successful", new String[] {"OK"}, new int[] {SET_DONE});
    }

    /**
     * User is field 0 and Password field 1, the order in which LOGIN reads them.
     */
    final void showLoginForm() {
        show("Log in to pay with K-coins", new String[] {"Login", "Back"}, new int[] {LOGIN, REFRESH});
        showFields(new TextField[] {new TextField("User", "", 32, TextField.ANY),
                new TextField("Password", "", 32, TextField.PASSWORD)});
    }

    final void showRetryWithMessage(String message) {
        show(text(message), new String[] {"Retry", "Back"}, new int[] {LOGIN_FORM, REFRESH});
    }

    /**
     * The token is stored before show runs so that a later Recharge and card order can send it.
     */
    final void showSufficientBalance(String token, int balance) {
        this.token = token;
        show(new StringBuffer().append("Balance: ").append(balance).append(" K-coins").toString(),
                new String[] {"Buy", "Back"}, new int[] {BUY_WITH_COINS, REFRESH});
    }

    final void showInsufficientBalance(String token, int balance) {
        this.token = token;
        show(new StringBuffer().append("Balance: ").append(balance).append(" K-coins, too low").toString(),
                new String[] {"Recharge", "Back"}, new int[] {RECHARGE_FORM, REFRESH});
    }

    final void showRetryPaymentMessage(String message) {
        show(text(message), new String[] {"Retry", "Back"}, new int[] {BUY_WITH_COINS, REFRESH});
    }

    /**
     * SUBMIT_ORDER reads card number, card password and amount as fields 0, 1 and 2; the amount
     * starts at 10, so it can be left unchanged.
     */
    final void showRechargeForm() {
        show("Recharge with a card", new String[] {"OK", "Back"}, new int[] {SUBMIT_ORDER, REFRESH});
        showFields(new TextField[] {new TextField("Card number", "", 32, TextField.NUMERIC),
                new TextField("Card password", "", 32, TextField.NUMERIC), new TextField("Amount", "10", 6, TextField.NUMERIC)});
    }

    final void showRetryRechargeMessage(String message) {
        show(text(message), new String[] {"Retry", "Back"}, new int[] {RECHARGE_FORM, REFRESH});
    }

    /**
     * With pending 0, total 1000 and unit 1 the text begins "Recharge successful: 0 pending, 1000
     * in all, unit 1", followed by the server text on a new line.
     */
    final void showRechargeSuccess(int pending, int total, int unit, String text) {
        show(new StringBuffer().append("Recharge successful: ").append(pending).append(" pending, ").append(total)
                .append(" in all, unit ").append(unit).append("\n").append(text(text)).toString(),
                new String[] {"Buy", "Back"}, new int[] {SHOW_REMAINING, REFRESH});
    }

    final void showBuyPrompt(int left, int amount, String text, boolean autoBuy) {
        show(new StringBuffer().append(left).append(" left to pay: ").append(amount).append(" K-coins\n").append(text(text))
                .append(autoBuy ? "\nAuto buy on" : "").toString(), new String[] {"Buy", "Back"}, new int[] {BUY_WITH_COINS, REFRESH});
    }

    /**
     * Wait screens have no commands but Exit, so no second request can be started from this form
     * while one runs.
     */
    final void showSmsWaiting() {
        show("Sending the SMS, please wait...", new String[0], new int[0]);
    }

    final void showCertifyingWait() {
        show("Certifying, please wait...", new String[0], new int[0]);
    }

    final void showLoggingIn() {
        show("Logging in, please wait...", new String[0], new int[0]);
    }

    final void showPayingWait() {
        show("Paying, please wait...", new String[0], new int[0]);
    }

    final void showRechargeProgress() {
        show("Recharging, please wait...", new String[0], new int[0]);
    }

    /**
     * Commands are matched by label, not by identity, so a new Command with the same label works
     * as well; if two commands shared a label the first in commands would win.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command.getLabel().equals(exitCommand.getLabel())) {
            callback.quit();
            return;
        }
        for (int i = 0; i < commands.length; i++) {
            if (commands[i].getLabel().equals(command.getLabel())) {
                perform(actions[i]);
                return;
            }
        }
    }

    private void perform(int action) {
        switch (action) {
            case OPEN_LINK:
                callback.openLink(choice.getSelectedIndex());
                break;
            case MORE_GAMES:
                callback.openMoreGames();
                break;
            case UPDATE_PROGRESS:
                callback.updateProgress();
                break;
            case CONFIRM:
                callback.onConfirm(true);
                break;
            case DECLINE:
                callback.onConfirm(false);
                break;
            case CHOOSE_OPTION:
                // Index 0 is SMS, 1 is the K-coin login, and any other index opens the card
                // recharge form.
                int option = choice.getSelectedIndex();
                if (option == 0) {
                    callback.startPurchase();
                } else if (option == 1) {
                    callback.showLoginForm();
                } else {
                    callback.showRechargeForm();
                }
                break;
            case START_PURCHASE:
                callback.startPurchase();
                break;
            case START_RECHARGE:
                callback.startRecharge();
                break;
            case REFRESH:
                callback.refresh();
                break;
            case SET_READY:
                callback.setReady();
                break;
            case SET_DONE:
                callback.setDone();
                break;
            case LOGIN:
                callback.loginAndCheck(fields[0].getString(), fields[1].getString());
                break;
            case LOGIN_FORM:
                callback.showLoginForm();
                break;
            case BUY_WITH_COINS:
                callback.buyWithCoins();
                break;
            case RECHARGE_FORM:
                callback.showRechargeForm();
                break;
            case SUBMIT_ORDER:
                // The amount field is numeric, and its text is turned into an int before the order
                // goes to the controller together with the stored token.
                callback.submitOrder(token, fields[0].getString(), fields[1].getString(), Integer.parseInt(fields[2].getString()));
                break;
            default:
                // Reached by SHOW_REMAINING, the only code without a case.
                callback.showRemaining();
        }
    }
}
