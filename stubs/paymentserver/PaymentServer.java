// Stand-in for the payment server, a billing and sign-in service: answers the module's requests on 127.0.0.1.
// Purchases and recharges answer unpaid unless a test's own call has set them paid (setPaid).
package paymentserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public final class PaymentServer {

    /** The port that the shipped settings name. */
    public static final int PORT = 18765;
    /** The settings that the server holds for the module, in GameSession's format. */
    private static final String SETTINGS = "stubs/server-settings.dat";
    private static final int UNIT = 100;

    private static volatile boolean paid;
    private static final Map<String, String> tokens = new HashMap<>();
    private static final Map<String, String> users = new HashMap<>();
    private static final Map<String, Integer> balances = new HashMap<>();
    private static final Map<String, int[]> recharges = new HashMap<>();
    private static int nextCode = 100001;

    private interface Answer {
        void write(DataInputStream request, DataOutputStream answer) throws IOException;
    }

    /** For tests only: whether purchases and recharges are paid. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Payment server stand-in on 127.0.0.1:" + PORT);
    }

    public static synchronized HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        route(server, "/v4/getkb.jsp", (in, out) -> {
            String user = in.readUTF();
            String password = in.readUTF();
            if (user.isEmpty() || password.isEmpty()) {
                out.writeInt(0);
                return;
            }
            String token = tokenOf(user);
            out.writeInt(1);
            out.writeUTF(user);
            out.writeUTF(token);
            out.writeInt(balances.getOrDefault(token, 0));
        });
        route(server, "/v4/buy.jsp", (in, out) -> {
            in.readUTF();
            in.readInt();
            out.writeInt(paid ? 1 : 0);
            if (paid) {
                out.writeInt(nextCode++);
            }
        });
        route(server, "/v4/getmz.jsp", (in, out) -> {
            String token = in.readUTF();
            String card = in.readUTF();
            in.readUTF();
            int amount = in.readInt();
            out.writeInt(paid ? 1 : 0);
            if (paid) {
                String accountToken = token.isEmpty() ? tokenOf(card) : token;
                recharges.put(accountToken, new int[] {amount, 0});
                out.writeUTF(users.getOrDefault(accountToken, card));
                out.writeUTF(accountToken);
            }
        });
        // The module posts the account and then the token that getmz answered.
        route(server, "/v4/getstatus.jsp", (in, out) -> {
            in.readUTF();
            String token = in.readUTF();
            int[] recharge = recharges.get(token);
            if (recharge == null) {
                out.writeInt(0);
            } else if (recharge[1]++ == 0) {
                out.writeInt(2);
            } else {
                recharges.remove(token);
                int total = balances.getOrDefault(token, 0) + recharge[0] * UNIT;
                balances.put(token, total);
                out.writeInt(1);
                out.writeInt(0);
                out.writeInt(total);
                out.writeInt(UNIT);
                out.writeUTF(token);
            }
        });
        route(server, "/v4/getinfo.jsp", (in, out) -> {
            in.readUTF();
            in.readUTF();
            out.write(Files.readAllBytes(Paths.get(SETTINGS)));
        });
        server.start();
        return server;
    }

    private static String tokenOf(String user) {
        String token = tokens.computeIfAbsent(user, name -> "T" + (tokens.size() + 1));
        users.put(token, user);
        return token;
    }

    private static void route(HttpServer server, String path, Answer answer) {
        server.createContext(path, exchange -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            synchronized (PaymentServer.class) {
                answer.write(new DataInputStream(exchange.getRequestBody()), new DataOutputStream(bytes));
            }
            exchange.sendResponseHeaders(200, bytes.size());
            exchange.getResponseBody().write(bytes.toByteArray());
            exchange.close();
        });
    }
}
