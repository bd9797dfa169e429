/*
 * Stand-in for the app's own servers, which these machines cannot reach: the account and receipt APIs,
 * profile, position, push tokens, usage counters, the push-server list, the start-up snapshot and the
 * push server's telegram socket. Plain Java (the JDK's HTTP server) on 127.0.0.1, at the port Maven
 * passes as server.port (stubs/res points the app's addresses there); the socket takes a free port and
 * url_server_list names it. Everything is kept in memory. It starts with no accounts, and only a receipt
 * (api_send_receipt) makes an account valid.
 */
package com.renvanix.l10s.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class Server {

    public static final class Account {
        public final String akey;
        public volatile String login;
        public volatile String password;
        /** Expiry in UNIX seconds; 0 until a receipt comes. */
        public volatile long validTm;
        public volatile String regid;
        public volatile String lat;
        public volatile String lon;
        public final Map<String, String> profile = new ConcurrentHashMap<>();
        /** Password resets asked for (the reset mail would go out here). */
        public volatile int resets;

        Account(String akey, String login, String password) {
            this.akey = akey;
            this.login = login;
            this.password = password;
        }

        boolean valid() {
            return validTm * 1000 > System.currentTimeMillis();
        }
    }

    /** Receipts' products and the time each one buys. */
    private static final Map<String, Period> PRODUCTS =
            Map.of("qt_monthly", Period.ofMonths(1), "qt_year", Period.ofYears(1));
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss.SSS 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss.SSS").withZone(ZoneId.of("Asia/Tokyo"));

    private final Map<String, Account> byLogin = new HashMap<>();
    private final Map<String, Account> byAkey = new HashMap<>();
    private final Map<String, Account> byToken = new HashMap<>();
    private final Set<String> renamed = new HashSet<>();
    /** Push tokens sent for all users (url_send_regid_alluser), with the Google accounts sent along. */
    public final Map<String, String> regids = new ConcurrentHashMap<>();
    /** Usage counters by type (qt_count.html). */
    public final Map<String, Integer> counts = new ConcurrentHashMap<>();

    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final ServerSocket push;
    private final List<Socket> sessions = new CopyOnWriteArrayList<>();
    private final List<OutputStream> clients = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService keepAlive = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "keep-alive"));
    private volatile List<String> latest;

    private Server(int port) throws IOException {
        InetAddress host = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext("/", this::exchange);
        push = new ServerSocket(0, 50, host);
        http.start();
        daemon(this::accept, "push-accept").start();
        keepAlive.scheduleAtFixedRate(() -> send(block("Keep-Alive", null)), 60, 60, TimeUnit.SECONDS);
    }

    /** Starts a server with no accounts on 127.0.0.1 at the port in the system property server.port. */
    public static Server start() throws IOException {
        return new Server(Integer.getInteger("server.port", 18431));
    }

    public void stop() {
        http.stop(0);
        keepAlive.shutdownNow();
        try {
            push.close();
            for (Socket s : sessions) {
                s.close();
            }
        } catch (IOException ignored) {
        }
    }

    public synchronized Account account(String login) {
        return byLogin.get(login);
    }

    /** How many clients are logged in to the socket. */
    public int loggedIn() {
        return clients.size();
    }

    /** Sends every logged-in client a keep-alive now, as it does every 60 s. */
    public void keepAlive() {
        send(block("Keep-Alive", null));
    }

    /**
     * Hands the push server a telegram (its text lines, as notes/api.md §3.4, ending with "9999="): it is
     * relayed to every logged-in client and becomes the start-up snapshot.
     */
    public void telegram(String... lines) {
        latest = Arrays.asList(lines);
        send(block("Data", latest));
    }

    /** The reply to one request, by the last part of its path; null for a path or an akey it does not know. */
    public synchronized String reply(String name, Map<String, String> q) {
        Account a = byAkey.get(get(q, "akey"));
        String login = get(q, "login");
        switch (name) {
            case "api_login.cgi":
                if (q.containsKey("akey")) {
                    return a != null && a.valid() ? ok(a) : json("status", "NG", "reason", a == null ? "910" : "920", "akey", "", "valid_tm", 0, "suspend", 0);
                }
                a = byLogin.get(login);
                if (a == null) {
                    return ng(renamed.contains(login) ? "960" : login.contains("@") ? "910" : "930");
                }
                return !a.password.equals(get(q, "password")) ? ng("901") : !a.valid() ? ng("920")
                        : json("status", "OK", "akey", a.akey, "valid_tm", a.validTm, "reason", "", "charge_type", "google");
            case "api_auto_publish_account.cgi":
                a = new Account(key(32), "qt" + (10000000 + random.nextInt(90000000)), key(8));
                byAkey.put(a.akey, a);
                byLogin.put(a.login, a);
                return json("status", "OK", "login", a.login, "password", a.password);
            case "api_receipt_check.cgi":
                a = byToken.get(get(q, "purchaseToken"));
                if (a == null) {
                    return json("status", "NG", "reason", "910", "akey", "", "login", "", "password", "", "suspend", 0);
                }
                // an auto account since given a mail address: the user must log in with it
                boolean mail = a.login.contains("@");
                return json("status", "OK", "akey", a.akey, "login", mail ? "" : a.login, "password", mail ? "" : a.password,
                        "valid_tm", a.validTm, "charge_type", "google", "reason", mail ? "950" : "", "suspend", 0);
            case "api_send_receipt.cgi":
                return receipt(a, q);
            case "api_chg_mail.cgi":
                String newLogin = get(q, "newlogin");
                String no = a == null || !a.login.equals(login) ? "910" : !a.valid() ? "920"
                        : !newLogin.contains("@") ? "900" : byLogin.containsKey(newLogin) ? "930" : null;
                if (no != null) {
                    return ng(no);
                }
                byLogin.remove(a.login);
                renamed.add(a.login);
                a.login = newLogin;
                byLogin.put(newLogin, a);
                return ok(a);
            case "api_chg_pw.cgi":
                no = a == null || !a.login.equals(login) ? "910" : !a.password.equals(get(q, "password")) ? "900"
                        : !a.valid() ? "920" : get(q, "newpassword").isEmpty() ? "930" : null;
                if (no != null) {
                    return ng(no);
                }
                a.password = get(q, "newpassword");
                return ok(a);
            case "api_reset_pw.cgi":
                a = byLogin.get(login);
                if (login.isEmpty() || !login.contains("@") || a == null) {
                    return ng(login.isEmpty() ? "900" : !login.contains("@") ? "930" : "910");
                }
                a.resets++;
                return json("status", "OK");
            case "api_regid_alluser.fcgi":
                regids.put(get(q, "regid"), get(q, "gmlac"));
                return json("status", "OK");
            case "api_regid.fcgi":
            case "api_prof_submit.cgi":
            case "api_update_position.fcgi":
                if (a == null) {
                    return null;
                }
                if (name.equals("api_regid.fcgi")) {
                    a.regid = get(q, "regid");
                } else if (name.equals("api_prof_submit.cgi")) {
                    a.profile.putAll(q);
                } else {
                    a.lat = get(q, "lat");
                    a.lon = get(q, "lon");
                }
                return json("status", "OK");
            case "qt_count.html":
                counts.merge(get(q, "type"), 1, Integer::sum);
                return "OK";
            case "server_list.cgi":
                return push.getInetAddress().getHostAddress() + ":" + push.getLocalPort() + "\n";
            case "startup.cgi":
                List<String> telegram = latest;
                return "HTTP/1.1 200 OK\r\nX-WNI-Result: OK\r\n\r\n" + (telegram == null ? "" : block("Data", telegram));
            default:
                return null;
        }
    }

    /** A receipt: known by its purchase token (a repeat changes nothing), else credited to the account sent. */
    private String receipt(Account a, Map<String, String> q) {
        String token = get(q, "purchaseToken");
        Account owner = byToken.get(token);
        if (owner == null) {
            Account byMail = byLogin.get(get(q, "login"));
            if (byMail != null && !byMail.password.equals(get(q, "password"))) {
                return ng("901");
            }
            owner = byMail != null ? byMail : a;
            Period period = PRODUCTS.get(get(q, "productId"));
            if (owner == null) {
                return ng("910");
            }
            if (period == null || token.isEmpty() || !get(q, "purchaseState").equals("0")) {
                return ng("900");
            }
            Instant bought = Instant.ofEpochMilli(Long.parseLong(get(q, "purchaseTime")));
            long until = ZonedDateTime.ofInstant(bought, ZoneOffset.UTC).plus(period).toEpochSecond();
            owner.validTm = Math.max(owner.validTm, until);
            byToken.put(token, owner);
        }
        return json("status", "OK", "akey", owner.akey, "valid_tm", owner.validTm, "charge_type", "google");
    }

    private void exchange(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), q);
        form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), q);
        String path = ex.getRequestURI().getPath();
        String body;
        int code = 200;
        try {
            body = reply(path.substring(path.lastIndexOf('/') + 1), q);
        } catch (RuntimeException e) {
            body = null;
            code = 400;
        }
        if (body == null) {
            code = code == 200 ? 404 : code;
            body = "";
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The socket (notes/api.md §3.3): a login, then keep-alives and telegrams until the client goes. */
    private void accept() {
        try {
            while (true) {
                Socket s = push.accept();
                sessions.add(s);
                daemon(() -> session(s), "push-session").start();
            }
        } catch (IOException closed) {
        }
    }

    private void session(Socket s) {
        OutputStream out = null;
        try (s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            Map<String, String> headers = new HashMap<>();
            for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                int colon = line.indexOf(": ");
                if (colon > 0) {
                    headers.put(line.substring(0, colon), line.substring(colon + 2));
                }
            }
            boolean ok;
            synchronized (this) {
                Account a = byLogin.get(headers.get("X-WNI-Account"));
                ok = a != null && a.valid() && md5(a.password).equals(headers.get("X-WNI-Password"));
            }
            out = s.getOutputStream();
            write(out, "HTTP/1.1 200 OK\r\nX-WNI-Result: " + (ok ? "OK" : "NG") + "\r\n\r\n");
            if (ok) {
                clients.add(out);
                while (in.readLine() != null) {
                    // the client's replies to keep-alives and telegrams
                }
            }
        } catch (IOException gone) {
        } finally {
            clients.remove(out);
            sessions.remove(s);
        }
    }

    private void send(String block) {
        for (OutputStream out : clients) {
            try {
                write(out, block);
            } catch (IOException gone) {
                clients.remove(out);
            }
        }
    }

    /** One push: its header block, then for a telegram STX, its lines and ETX with nothing after it. */
    private static String block(String id, List<String> lines) {
        Instant now = Instant.now();
        StringBuilder b = new StringBuilder("GET / HTTP/1.1\r\nDate: " + DATE.format(now) + "\r\nX-WNI-ID: " + id
                + "\r\nX-WNI-Time: " + TIME.format(now) + "\r\n\r\n");
        if (lines != null) {
            b.append("\u0002\r\n");
            for (String line : lines) {
                b.append(line).append("\r\n");
            }
            b.append('\u0003');
        }
        return b.toString();
    }

    private static void write(OutputStream out, String text) throws IOException {
        synchronized (out) {
            out.write(text.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
    }

    private static void form(String text, Map<String, String> q) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String get(Map<String, String> q, String key) {
        return q.getOrDefault(key, "");
    }

    private static String ok(Account a) {
        return json("status", "OK", "akey", a.akey, "valid_tm", a.validTm, "suspend", 0);
    }

    private static String ng(String reason) {
        return json("status", "NG", "reason", reason);
    }

    private static String json(Object... pairs) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            b.append(i == 0 ? "" : ",").append('"').append(pairs[i]).append("\":")
                    .append(v instanceof String ? "\"" + ((String) v).replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : v);
        }
        return b.append('}').toString();
    }

    private String key(int length) {
        return String.format("%0" + length + "x", new BigInteger(length * 4, random));
    }

    static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes());
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}
