// Replacement of the Instagram API's friendship endpoints, for runs and tests on this machine.
// It keeps one account's relations in memory, loaded from a CSV file (see accounts.csv), and
// answers from them. Run it on its own: java stubs/api/instagram/InstagramServer.java PORT DATAFILE
package instagram;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstagramServer {

    private static class Account {
        boolean isPrivate, blocksYou, youBlock, following, outgoingRequest;
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final HttpServer server;

    /** Loads the accounts and listens on the loopback address; port 0 takes a free port. */
    public InstagramServer(int port, Path data) throws IOException {
        List<String> lines = Files.readAllLines(data);
        for (String line : lines.subList(1, lines.size())) {
            String[] field = line.split(",");
            Account account = new Account();
            account.isPrivate = Boolean.parseBoolean(field[2]);
            account.blocksYou = Boolean.parseBoolean(field[3]);
            account.youBlock = Boolean.parseBoolean(field[4]);
            account.following = Boolean.parseBoolean(field[5]);
            accounts.put(field[0], account);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/friendships/", this::handle);
        server.start();
    }

    public String baseUrl() {
        // The URL is plain HTTP on the loopback address, whereas the Instagram API is served over
        // HTTPS.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    // Paths: /friendships/{create|destroy|show}/{userid}/
    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String action = path.length == 4 ? path[2] : "";
        boolean post = exchange.getRequestMethod().equals("POST");
        Account account = path.length == 4 ? accounts.get(path[3]) : null;
        int status = 200;
        String body;
        if (account == null) {
            status = 404;
            body = error("User not found");
        } else if (action.equals("show") && !post) {
            body = "{" + relations(account) + ", \"status\": \"ok\"}";
        } else if (action.equals("create") && post && account.youBlock) {
            status = 400;
            body = error("You block this user");
        } else if (action.equals("create") && post) {
            if (!account.blocksYou && !account.following) {
                account.outgoingRequest = account.isPrivate;
                account.following = !account.isPrivate;
            }
            body = friendship(account);
        } else if (action.equals("destroy") && post) {
            account.following = false;
            account.outgoingRequest = false;
            body = friendship(account);
        } else {
            status = 405;
            body = error("Unknown request");
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String relations(Account account) {
        return "\"following\": " + account.following + ", \"outgoing_request\": " + account.outgoingRequest
                + ", \"blocking\": " + account.youBlock;
    }

    private static String friendship(Account account) {
        return "{\"friendship_status\": {" + relations(account) + "}, \"status\": \"ok\"}";
    }

    private static String error(String message) {
        return "{\"message\": \"" + message + "\", \"status\": \"fail\"}";
    }

    public static void main(String[] args) throws IOException {
        InstagramServer server = new InstagramServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Instagram API replacement at " + server.baseUrl());
    }
}
