package peltevel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * The module's settings and purchase state. One binary format serves the settings shipped in
 * settings.dat, the payment server's answer and the saved record: the product, info, token, autoBuy,
 * the links (count, then name and URL each), the more-games URL and the paid total.
 */
final class GameSession {

    private static final String STORE_NAME = "session";

    private Product currentProduct;
    private String info;
    private String token;
    private boolean autoBuy;
    private GameLink[] items;
    private String moreGamesUrl;
    private int paidTotal;
    /**
     * -1 means no host is resolved yet; requestSettings resolves it on first use and tries again
     * while it stays -1.
     */
    private int hostIndex = -1;

    final void init() {
        byte[] record = null;
        try {
            // Only record ID 1 is used: the first addRecord in an empty store gets ID 1, and save
            // rewrites that record in place.
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() > 0) {
                record = store.getRecord(1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (record != null) {
            load(new DataInputStream(new ByteArrayInputStream(record)));
        } else {
            load(new DataInputStream(getClass().getResourceAsStream("/settings.dat")));
        }
    }

    /**
     * The read order must match save and Product.write exactly. An IOException stops the read, so
     * fields read before it hold new values and the rest keep their old ones.
     */
    final void load(DataInputStream input) {
        try {
            currentProduct = new Product(input);
            info = input.readUTF();
            token = input.readUTF();
            autoBuy = input.readBoolean();
            items = new GameLink[input.readInt()];
            for (int i = 0; i < items.length; i++) {
                items[i] = new GameLink(input.readUTF(), input.readUTF());
            }
            moreGamesUrl = input.readUTF();
            paidTotal = input.readInt();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    final void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            // A null string makes writeUTF throw, and the catch then leaves the stored record as
            // it was.
            currentProduct.write(output);
            output.writeUTF(info);
            output.writeUTF(token);
            output.writeBoolean(autoBuy);
            output.writeInt(items.length);
            for (int i = 0; i < items.length; i++) {
                output.writeUTF(items[i].getName());
                output.writeUTF(items[i].getUrl());
            }
            output.writeUTF(moreGamesUrl);
            output.writeInt(paidTotal);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final Product getCurrentProduct() {
        return currentProduct;
    }

    /** A purchase already part-paid. */
    final boolean hasPending() {
        // Only a positive total counts; zero or a negative total means nothing is pending.
        return paidTotal > 0;
    }

    final int getPaidTotal() {
        return paidTotal;
    }

    final void setPaidTotal(int paidTotal) {
        this.paidTotal = paidTotal;
    }

    /** The info that the purchase SMS carries, with a 'Q' marker that the serial number goes in front of. */
    final String getInfo() {
        return info;
    }

    final String getToken() {
        return token;
    }

    final boolean isAutoBuy() {
        return autoBuy;
    }

    final GameLink[] getItems() {
        return items;
    }

    final String getMoreGamesUrl() {
        return moreGamesUrl;
    }

    /** The index in ServerApi's hosts of the one that answered, -1 until one is resolved. */
    final int getHostIndex() {
        return hostIndex;
    }

    final void setHostIndex(int hostIndex) {
        this.hostIndex = hostIndex;
    }
}
