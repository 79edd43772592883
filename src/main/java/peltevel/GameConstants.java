/*
 * Holds the payment option labels shared by implementing classes.
 */
package peltevel;

public interface GameConstants {

    String[] PAYMENT_OPTIONS = {
        "Buy SMS",
        "K with the game currency to buy",
        "Shenzhouxing card with purchase"
    };
}
