/*
 * Stand-in for the app's web services, which can't be had here: auth, create account, pass forgot
 * and report, on 127.0.0.1 at the port that res/values/strings.xml names. It decrypts what the app
 * sends with the private key that matches src/main/assets/public.der and answers from what it
 * decrypted. Accounts and reports live in memory for the run.
 *
 * Start it alone from the project folder: java stubs/server/webservices/WebServicesServer.java
 */
package webservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class WebServicesServer {

    public static final int PORT = 18089;
    public static final String KEY_FILE = "stubs/server/private.der";

    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\\\x00-\\x1f]|\\\\.)*)\"|([-\\w.]+))");

    private final PrivateKey privateKey;
    private final HttpServer server;
    private final List<Map<String, String>> accounts = new ArrayList<>();
    private final List<Map<String, String>> reports = new ArrayList<>();

    interface Service {
        String answer(Map<String, String> body) throws Exception;
    }

    public WebServicesServer(String keyFile) throws Exception {
        privateKey = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(Paths.get(keyFile))));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        route("auth", body -> {
            Map<String, String> login = decryptFields(body.get("login"));
            Map<String, String> account = findAccount("user", login.get("user"));
            if (account == null || !account.get("passw").equals(login.get("passw"))) {
                return "{\"login\":\"false\"}";
            }
            return "{\"login\":\"true\",\"name\":\"" + account.get("name").replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"id\":\"" + account.get("id") + "\"}";
        });
        route("create_account", body -> addAccount(decryptFields(body.get("account"))) == null
                ? "{\"message\":\"usuario o correo ya registrado\"}" : "{\"message\":\"cuenta creada\"}");
        route("pass_forgot", body -> findAccount("email", decryptFields(body.get("account")).get("email")) == null
                ? "{\"message\":\"correo no registrado\"}" : "{\"message\":\"correo enviado\"}");
        route("report", body -> {
            String aesKey = new String(rsaDecrypt(body.get("key")), StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey.getBytes(StandardCharsets.UTF_8), "AES"));
            Map<String, String> report = fields(new String(cipher.doFinal(decode(body.get("report"))), StandardCharsets.UTF_8));
            synchronized (this) {
                reports.add(report);
            }
            return "{\"message\":\"reporte recibido\"}";
        });
    }

    private void route(String name, Service service) {
        server.createContext("/alertatemprana/" + name, exchange -> {
            int status = 200;
            String answer;
            try {
                answer = service.answer(fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                status = 400;
                answer = "{\"error\":\"" + e.getClass().getSimpleName() + "\"}";
            }
            reply(exchange, status, answer);
        });
    }

    private static void reply(HttpExchange exchange, int status, String answer) throws IOException {
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The fields of a flat JSON object, as the app writes it. */
    static Map<String, String> fields(String json) {
        Map<String, String> map = new HashMap<>();
        Matcher m = FIELD.matcher(json);
        while (m.find()) {
            map.put(m.group(1), m.group(2) != null ? unescape(m.group(2)) : m.group(3));
        }
        return map;
    }

    /** A JSON string's text with its escapes read. */
    private static String unescape(String value) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                c = value.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(value.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if ("bfnrt".indexOf(c) >= 0) {
                    c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                }
            }
            text.append(c);
        }
        return text.toString();
    }

    /** The app's base64 with each newline sent as "[br]". */
    private static byte[] decode(String value) {
        return Base64.getMimeDecoder().decode(value.replace("[br]", "\n"));
    }

    private byte[] rsaDecrypt(String value) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(decode(value));
    }

    private Map<String, String> decryptFields(String value) throws Exception {
        return fields(new String(rsaDecrypt(value), StandardCharsets.UTF_8));
    }

    private synchronized Map<String, String> findAccount(String key, String value) {
        for (Map<String, String> account : accounts) {
            if (account.get(key).equals(value)) {
                return account;
            }
        }
        return null;
    }

    /** Adds the account with a new id, or returns null when its user or e-mail is taken. */
    public synchronized Map<String, String> addAccount(Map<String, String> account) {
        if (findAccount("user", account.get("user")) != null || findAccount("email", account.get("email")) != null) {
            return null;
        }
        account.put("id", String.valueOf(accounts.size() + 1));
        accounts.add(account);
        return account;
    }

    public synchronized List<Map<String, String>> getReports() {
        return new ArrayList<>(reports);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new WebServicesServer(args.length > 0 ? args[0] : KEY_FILE).start();
        System.out.println("Web services on http://127.0.0.1:" + PORT + "/alertatemprana/");
    }
}
