package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the servers the SDK reaches, on loopback: the demo platform server (login, order,
 * payment notify), the init-log server and the signature-check server. The app's URLs stay as
 * written; HTTP is pointed here with the standard proxy setting (http.proxyHost=127.0.0.1,
 * http.proxyPort=the port), so requests arrive with their full address and are told apart by
 * path. Run alone: java -cp target/classes stubserver.StubServer [port]
 */
public class StubServer implements HttpHandler {

    private static final Pattern USER_NAME = Pattern.compile("\"user_name\":\"([^\"]*)\"");

    private static StubServer running;

    private final HttpServer server;
    private final Map<String, String> uids = new HashMap<String, String>();
    private final Set<String> orders = new HashSet<String>();
    private final List<Map<String, String>> initLogs = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private int nextId = 100001;

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Starts the server once on a free port and points this JVM's plain HTTP at it. */
    public static synchronized StubServer startAsProxy() throws IOException {
        if (running == null) {
            running = new StubServer(0);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(running.server.getAddress().getPort()));
        return running;
    }

    /** What the init-log server was sent, one map of parameters per request. */
    public List<Map<String, String>> initLogs() {
        return initLogs;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(readAll(exchange.getRequestBody()), "UTF-8")));
        String path = exchange.getRequestURI().getPath();
        String reply;
        int status = 200;
        synchronized (this) {
            if (path.equals("/user/platlogin")) {
                reply = login(params);
            } else if (path.equals("/order/allplat")) {
                reply = order(params);
            } else if (path.equals("/charge_demo/notify")) {
                reply = notify(params);
            } else if (path.equals("/game/addInitLog")) {
                initLogs.add(params);
                reply = "ok";
            } else if (path.equals("/sign/check")) {
                reply = "false";
            } else {
                status = 404;
                reply = "not found";
            }
        }
        System.out.println("stub server: " + path + " " + params + " -> " + reply);
        byte[] body = reply.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String login(Map<String, String> params) {
        String userName = "";
        String platData = params.get("plat_data");
        Matcher m = USER_NAME.matcher(platData == null ? "" : platData);
        if (m.find()) {
            userName = m.group(1);
        }
        if (!userName.matches("admin[0-9]")) {
            return "{\"status\":0,\"msg\":\"unknown user\"}";
        }
        String uid = uids.get(userName);
        if (uid == null) {
            uid = String.valueOf(nextId++);
            uids.put(userName, uid);
        }
        String regDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        return "{\"status\":1,\"content\":{\"uid\":\"" + uid + "\",\"token\":\"" + UUID.randomUUID().toString().replace("-", "")
                + "\",\"reg_date\":\"" + regDate + "\"},\"platform_data\":{\"platform_uid\":\"" + userName + "\"}}";
    }

    private String order(Map<String, String> params) {
        if (!uids.containsValue(params.get("userid"))) {
            return "{\"status\":0,\"msg\":\"unknown user\"}";
        }
        String orderId = String.valueOf(nextId++);
        orders.add(orderId);
        return "{\"orderId\":\"" + orderId + "\"}";
    }

    private String notify(Map<String, String> params) {
        long money;
        try {
            money = Long.parseLong(params.get("money"));
        } catch (NumberFormatException e) {
            money = 0;
        }
        return orders.contains(params.get("lt_orderid")) && money > 0 ? "success" : "fail";
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("stub server on 127.0.0.1:" + stub.server.getAddress().getPort());
    }
}
