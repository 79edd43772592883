/*
 * Holds the product on sale, read field by field from the session's binary data and written back
 * in the same order, so a saved record reads back through the same constructor. The getters hand
 * the fields to the screens and the purchase flow.
 */
package peltevel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** The product on sale, as the session's settings describe it. */
final class Product {

    private final String title;
    private final String description;
    private final String iconUrl;
    private final boolean loginRequired;
    private final int type;
    private final int price;
    private final String channelCode;
    private final String channelInfo;
    private final int purchaseCode;
    private final String hostKey;

    /**
     * Reads ten fields in a fixed order; a stream that ends early throws IOException, which
     * GameSession.load catches before it assigns the new product.
     */
    Product(DataInputStream input) throws IOException {
        title = input.readUTF();
        description = input.readUTF();
        iconUrl = input.readUTF();
        loginRequired = input.readBoolean();
        type = input.readInt();
        price = input.readInt();
        channelCode = input.readUTF();
        channelInfo = input.readUTF();
        purchaseCode = input.readInt();
        hostKey = input.readUTF();
    }

    /**
     * Must mirror the constructor field for field; a change to either order breaks reading of
     * records written by the other.
     */
    final void write(DataOutputStream output) throws IOException {
        output.writeUTF(title);
        output.writeUTF(description);
        output.writeUTF(iconUrl);
        output.writeBoolean(loginRequired);
        output.writeInt(type);
        output.writeInt(price);
        output.writeUTF(channelCode);
        output.writeUTF(channelInfo);
        output.writeInt(purchaseCode);
        output.writeUTF(hostKey);
    }

    final boolean requiresLogin() {
        return loginRequired;
    }

    final int getType() {
        return type;
    }

    final int getPrice() {
        return price;
    }

    final String getChannelCode() {
        return channelCode;
    }

    /** The number that the purchase SMS goes to. */
    final String getChannelInfo() {
        return channelInfo;
    }

    final String getTitle() {
        return title;
    }

    final String getDescription() {
        return description;
    }

    final String getIconUrl() {
        return iconUrl;
    }

    final int getPurchaseCode() {
        return purchaseCode;
    }

    /** The payment server's hosts, comma separated: the server first, then any gateways. */
    final String getHostKey() {
        return hostKey;
    }
}
