// Stand-in for the licence and login server that WwwContactThread posts to; the real one can't be
// had here. It always refuses: no e-mail and no device is ever registered, so no login is granted.
// Run: java stubs/LicenceServer.java PORT   (listens on 127.0.0.1 at /em/, one line a request)

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LicenceServer {
    /** Minutes between two registration e-mails to one address. */
    private static final long SEND_INTERVAL_MINUTES = 60;
    private static final Map<String, Long> firstSendRequest = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/em/", exchange -> {
            Map<String, String> form = new LinkedHashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            System.out.println(form);
            byte[] page = ("<html><body><h1 id=\"response\">" + reply(form) + "</h1></body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        System.out.println("listening on 127.0.0.1:" + args[0]);
    }

    private static String reply(Map<String, String> form) {
        String command = form.getOrDefault("command", "");
        String email = form.getOrDefault("email", "");
        if (command.equals("logout_email"))
            return "Message code G1=device not found";
        if (command.equals("login_email_send")) {
            // The first request opens the interval; the reply gives the minutes left of it.
            long start = firstSendRequest.computeIfAbsent(email, e -> System.currentTimeMillis());
            long left = SEND_INTERVAL_MINUTES - (System.currentTimeMillis() - start) / 60000;
            return "Message code S1= " + Math.max(left, 1) + " min";
        }
        return email.isEmpty() ? "Message code E4=no e-mail - demo timed out"
                : "Message code E2=not registered - demo timed out";
    }
}
