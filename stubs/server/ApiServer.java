// Stand-in for the app's API server, which can't be had: a small working replacement on this machine,
// its state in memory. JDK only: java stubs/server/ApiServer.java [port] [version_num] [update_method] [page folder]
// Defaults: 8080, 538, 2, src/main/assets/h5_fh (the page bundle it serves is a zip of that folder).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

public class ApiServer {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String> CAPTCHAS = new ConcurrentHashMap<>(); // session -> code
    private static final Map<String, String> USERS = new ConcurrentHashMap<>(); // user name -> password

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int versionNum = args.length > 1 ? Integer.parseInt(args[1]) : 538;
        int updateMethod = args.length > 2 ? Integer.parseInt(args[2]) : 2;
        byte[] bundle = zip(Path.of(args.length > 3 ? args[3] : "src/main/assets/h5_fh"));
        String base = "http://localhost:" + port;
        String version = String.format(
                "{\"update_method\":%d,\"version_num\":%d,\"url\":\"%s/app-api/v/bundle.zip\",\"chat_api\":\"%s/chat\",\"img_api\":\"%s/img\"}",
                updateMethod, versionNum, base, base, base);

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/app-api/health", ex -> send(ex, 200, "text/plain", "ok".getBytes()));
        server.createContext("/app-api/v/version", ex -> send(ex, 200, "application/json", json(version)));
        server.createContext("/app-api/v/bundle.zip", ex -> send(ex, 200, "application/zip", bundle));
        server.createContext("/app-api/v/vCode", ApiServer::captcha);
        server.createContext("/app-api/v/user/reg", ApiServer::register);
        server.createContext("/app-api/v/user/login", ApiServer::login);
        server.start();
        System.out.println("API stand-in on " + base + ", version " + versionNum + ", update_method " + updateMethod);
    }

    /** A new four-digit code for the caller's session (a new session when it has none), drawn into a PNG. */
    private static void captcha(HttpExchange ex) throws IOException {
        String session = session(ex);
        if (session == null) {
            session = UUID.randomUUID().toString();
        }
        String code = String.format("%04d", RANDOM.nextInt(10000));
        CAPTCHAS.put(session, code);
        BufferedImage image = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.fillRect(0, 0, 100, 40);
        g.setColor(java.awt.Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 26));
        g.drawString(code, 16, 30);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ex.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/; HttpOnly");
        send(ex, 200, "image/png", png.toByteArray());
    }

    /** Needs a user name, a password and the session's captcha code; a name can be taken once. */
    private static void register(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String user = field(body, "username");
        String password = field(body, "password");
        String session = session(ex);
        String code = session == null ? null : CAPTCHAS.get(session);
        if (user.isEmpty() || password.isEmpty()) {
            fail(ex, 400, "用户名和密码不能为空");
        } else if (code == null || !code.equals(field(body, "code"))) {
            fail(ex, 400, "验证码错误");
        } else if (USERS.putIfAbsent(user, password) != null) {
            fail(ex, 409, "用户名已存在");
        } else {
            CAPTCHAS.remove(session);
            String token = UUID.randomUUID().toString();
            String tokenChat = UUID.randomUUID().toString();
            ex.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/; HttpOnly");
            ex.getResponseHeaders().add("Set-Cookie", "token=" + token + "; Path=/");
            ex.getResponseHeaders().add("tokenChat", tokenChat);
            send(ex, 200, "application/json", json("{\"token\":\"" + token + "\",\"tokenChat\":\"" + tokenChat + "\"}"));
        }
    }

    private static void login(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String user = field(body, "username");
        if (!user.isEmpty() && field(body, "password").equals(USERS.get(user))) {
            send(ex, 200, "application/json", json(String.format(
                    "{\"token\":\"%s\",\"tokenChat\":\"%s\",\"username\":\"%s\"}",
                    UUID.randomUUID(), UUID.randomUUID(), user)));
        } else {
            fail(ex, 401, "用户名或密码错误");
        }
    }

    /** The value of a string field of a flat JSON object, "" when it is missing. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static String session(HttpExchange ex) {
        for (String cookies : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("SESSION")) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] json(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void fail(HttpExchange ex, int status, String message) throws IOException {
        send(ex, status, "application/json", json("{\"message\":\"" + message + "\"}"));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
