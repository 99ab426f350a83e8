// Stands in for the app's backend: the server behind /api/Open/Index.php on the host names the app
// calls (backend.example, app.vendor.example, server.example). It keeps accounts, OTPs and usage in
// memory while it runs; which locks a client's accounts may open comes from locks.json beside it.
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

    static class Account {
        String token, name, mobile, pin, client, status, login;
        final List<JSONObject> usage = new ArrayList<>();
    }

    private final HttpServer server;
    private final JSONObject clients;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> byToken = new HashMap<>();
    private final Map<String, Account> byMobile = new HashMap<>();
    private final Map<String, String> outbox = new HashMap<>();

    private BackendServer(HttpServer server, JSONObject clients) {
        this.server = server;
        this.clients = clients;
    }

    public static BackendServer start(int port) throws IOException {
        JSONObject clients;
        try (InputStream in = BackendServer.class.getResourceAsStream("locks.json")) {
            clients = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("locks.json: " + e.getMessage(), e);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        BackendServer backend = new BackendServer(http, clients);
        http.createContext("/api/Open/Index.php", backend::handle);
        http.setExecutor(Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "backend-standin");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        return backend;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String lastOtp(String mobile) {
        return outbox.get(mobile);
    }

    public synchronized String createAccount(String name, String mobile, String pin, String client) {
        Account account = newAccount(name, mobile, pin, client);
        account.status = "A";
        return account.token;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply = failure("Only POST is served");
        } else {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            try {
                synchronized (this) {
                    reply = answer(form);
                }
            } catch (JSONException e) {
                reply = failure("Server error: " + e.getMessage());
            }
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private String answer(Map<String, String> form) throws JSONException {
        String cmd = form.getOrDefault("cmd", "");
        switch (cmd) {
            case "Register": {
                String missing = missing(form, "name", "mobile_no", "pin", "client");
                if (missing != null) return failure("Missing field: " + missing);
                if (!clients.has(form.get("client"))) return failure("Unknown client");
                if (byMobile.containsKey(form.get("mobile_no"))) return failure("Mobile number already registered");
                Account account = newAccount(form.get("name"), form.get("mobile_no"), form.get("pin"), form.get("client"));
                issueOtp(account);
                return success("OTP sent to " + account.mobile, accountData(account, true), account.login);
            }
            case "Login_Now": {
                String missing = missing(form, "name", "mobile_no", "pin");
                if (missing != null) return failure("Missing field: " + missing);
                Account account = byMobile.get(form.get("mobile_no"));
                if (account == null) return failure("Mobile number not registered");
                if (!account.name.equals(form.get("name")) || !account.pin.equals(form.get("pin")))
                    return failure("Invalid login details");
                byToken.remove(account.token);
                account.token = UUID.randomUUID().toString();
                byToken.put(account.token, account);
                account.status = "D";
                account.login = now();
                issueOtp(account);
                return success("OTP sent to " + account.mobile, accountData(account, true), account.login);
            }
            case "Verify_Otp": {
                String missing = missing(form, "token", "otp");
                if (missing != null) return failure("Missing field: " + missing);
                Account account = byToken.get(form.get("token"));
                if (account == null) return failure("Invalid token");
                if (!form.get("otp").equals(outbox.get(account.mobile))) return failure("Invalid OTP");
                outbox.remove(account.mobile);
                account.status = "A";
                return success("OTP verified", accountData(account, true), account.login);
            }
            case "Resend_OTP": {
                Account account = byToken.get(form.get("token"));
                if (account == null) return failure("Invalid token");
                issueOtp(account);
                return success("OTP sent to " + account.mobile, "", account.login);
            }
            case "View_Profile": {
                Account account = byToken.get(form.get("token"));
                if (account == null) return failure("Invalid token");
                return success("", accountData(account, false), account.login);
            }
            case "Update_Usage": {
                Account account = byToken.get(form.get("token"));
                if (account == null) return failure("Invalid token");
                if (form.get("data") == null) return failure("Missing field: data");
                JSONArray openings;
                try {
                    openings = new JSONArray(form.get("data"));
                } catch (JSONException e) {
                    return failure("Invalid data");
                }
                for (int i = 0; i < openings.length(); i++) {
                    account.usage.add(openings.getJSONObject(i));
                }
                return success("Usage updated", "", account.login);
            }
            case "Open_Lock": {
                Account account = byToken.get(form.get("token"));
                if (account == null) return failure("Invalid token");
                JSONObject lock = lock(account.client, form.get("lock_id"));
                if (lock == null || !"A".equals(account.status)) return failure("You are not authorised to open this lock");
                return success("", new JSONObject().put("imei", lock.getString("imei")).put("password", lock.getString("password")), account.login);
            }
            default:
                return failure("Unknown cmd");
        }
    }

    private Account newAccount(String name, String mobile, String pin, String client) {
        Account account = new Account();
        account.token = UUID.randomUUID().toString();
        account.name = name;
        account.mobile = mobile;
        account.pin = pin;
        account.client = client;
        account.status = "D";
        account.login = now();
        byToken.put(account.token, account);
        byMobile.put(mobile, account);
        return account;
    }

    private void issueOtp(Account account) {
        String otp = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        outbox.put(account.mobile, otp);
        System.out.println("[backend stand-in] OTP for " + account.mobile + ": " + otp);
    }

    private JSONObject lock(String client, String imei) throws JSONException {
        JSONObject entry = clients.optJSONObject(client);
        if (entry == null || imei == null) return null;
        JSONArray locks = entry.getJSONArray("locks");
        for (int i = 0; i < locks.length(); i++) {
            if (locks.getJSONObject(i).getString("imei").equals(imei)) return locks.getJSONObject(i);
        }
        return null;
    }

    private JSONObject accountData(Account account, boolean withToken) throws JSONException {
        JSONObject client = clients.getJSONObject(account.client);
        JSONObject data = new JSONObject()
                .put("l_status", account.status)
                .put("auth", client.getString("auth"))
                .put("from", client.getString("from"))
                .put("to", client.getString("to"))
                .put("name", account.name)
                .put("mobile_no", account.mobile)
                .put("imei", new JSONArray(client.getJSONArray("locks").toString()));
        if (withToken) data.put("token", account.token);
        return data;
    }

    private static String missing(Map<String, String> form, String... fields) {
        for (String field : fields) {
            String value = form.get(field);
            if (value == null || value.trim().isEmpty()) return field;
        }
        return null;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    private static String success(String message, Object data, String login) throws JSONException {
        return new JSONObject().put("type", "S").put("message", message).put("data", data).put("login", login).toString();
    }

    private static String failure(String message) {
        try {
            return new JSONObject().put("type", "E").put("message", message).put("data", "").put("login", "").toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("[backend stand-in] listening on 127.0.0.1:" + backend.port());
        Thread.currentThread().join();
    }
}
