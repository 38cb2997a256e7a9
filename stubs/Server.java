/*
 * Stand-in for the restaurant's PHP server, which can't be had here. It answers the app's
 * requests (pers.php, panelf.php, menuf.php, mfind.php, insertf.php, kontr.php, plu/<cod>.jpg)
 * under any folder, from the data in stubs/data.txt and the pictures in stubs/plu, and prints
 * the orders and control prints it takes. Start: java stubs/Server.java PORT (on 127.0.0.1).
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Startup reads data.txt once, sorting each line by its first word into the restaurant name, the
 * staff rows, the panel names and the product rows, and these static tables serve every later
 * reply. Connections are accepted and served one at a time on the main thread, and the last path
 * segment picks the XML builder, with query values split on & and = and URL-decoded only for the
 * find text and order messages.
 */
public class Server {

    static final Path DIR = Path.of("stubs");
    static String restName = "";
    static final List<String[]> staff = new ArrayList<>();
    static final Map<Integer, String> panels = new HashMap<>();
    static final List<String[]> products = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(DIR.resolve("data.txt"), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split(" +");
            if (f[0].equals("name")) restName = line.trim().substring(5);
            else if (f[0].equals("staff")) staff.add(split(line, 4));
            else if (f[0].equals("panel")) panels.put(Integer.valueOf(f[1]), split(line, 3)[2]);
            else if (f[0].equals("product")) products.add(split(line, 8));
        }
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("listening on 127.0.0.1:" + server.getLocalPort());
            while (true) {
                try (Socket socket = server.accept()) {
                    serve(socket);
                } catch (IOException e) {
                    System.out.println("connection failed: " + e);
                }
            }
        }
    }

    /** The first n-1 words of a line and then the rest of it. */
    static String[] split(String line, int n) {
        return line.trim().split(" +", n);
    }

    static void serve(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String request = in.readLine();
        String header;
        while ((header = in.readLine()) != null && !header.isEmpty()) { }
        if (request == null) return;
        String target = request.split(" ")[1];
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> query = new HashMap<>();
        if (q >= 0) for (String pair : target.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        String page = path.substring(path.lastIndexOf('/') + 1);
        OutputStream out = socket.getOutputStream();
        if (path.matches(".*/plu/\\d+\\.jpg")) {
            Path picture = DIR.resolve("plu").resolve(page);
            if (Files.exists(picture)) answer(out, "200 OK", "image/jpeg", Files.readAllBytes(picture));
            else answer(out, "404 Not Found", "text/plain", new byte[0]);
            return;
        }
        String xml;
        switch (page) {
            case "pers.php": xml = persons(); break;
            case "panelf.php": xml = panels(); break;
            case "menuf.php": xml = menu(Integer.parseInt(query.get("panel")), Integer.parseInt(query.get("level"))); break;
            case "mfind.php": xml = find(URLDecoder.decode(query.getOrDefault("find", ""), StandardCharsets.UTF_8)); break;
            case "insertf.php": xml = insert(query); break;
            case "kontr.php":
                System.out.println("control print");
                xml = "<KONTR/>";
                break;
            default:
                answer(out, "404 Not Found", "text/plain", new byte[0]);
                return;
        }
        answer(out, "200 OK", "text/xml; charset=utf-8",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
    }

    static void answer(OutputStream out, String status, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    static String attr(String name, Object value) {
        String text = String.valueOf(value).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
        return " " + name + "=\"" + text + "\"";
    }

    static String persons() {
        StringBuilder sb = new StringBuilder("<KLIENT" + attr("name", restName) + ">");
        for (int i = 0; i < staff.size(); i++) {
            String[] s = staff.get(i);
            sb.append("<item").append(attr("n", i + 1)).append(attr("cod", s[1])).append(attr("name", s[3]))
                    .append(attr("pass", s[2])).append("/>");
        }
        return sb.append("</KLIENT>").toString();
    }

    static String panels() {
        StringBuilder sb = new StringBuilder("<MENU" + attr("name", "Menu") + attr("icon", "menu") + ">");
        for (int cod = 1; cod <= 7; cod++) sb.append("<Panel").append(attr("cod", cod)).append(attr("name", panels.get(cod))).append("/>");
        return sb.append("</MENU>").toString();
    }

    static String menu(int panel, int level) {
        StringBuilder sb = new StringBuilder("<MENU>");
        for (String[] p : products) {
            if (Integer.parseInt(p[1]) != panel || Integer.parseInt(p[2]) != level) continue;
            int key = panel * 100 + (level - 1) * 30 + Integer.parseInt(p[3]);
            sb.append("<item").append(attr("key", key)).append(attr("cod", p[4])).append(attr("name", p[7]))
                    .append(attr("price", p[5])).append(attr("kolup", p[6])).append("/>");
        }
        return sb.append("</MENU>").toString();
    }

    static String find(String text) {
        StringBuilder sb = new StringBuilder("<FIND" + attr("text", text) + ">");
        for (String[] p : products) {
            if (!p[7].toLowerCase().contains(text.toLowerCase())) continue;
            sb.append("<item").append(attr("id", p[3])).append(attr("name", p[7])).append(attr("panel", p[1]))
                    .append(attr("level", p[2])).append("/>");
        }
        return sb.append("</FIND>").toString();
    }

    /** Takes the lines cod*intkol*rsd*msg of known products, records them and prints the order. */
    static String insert(Map<String, String> query) {
        String[] lines = query.getOrDefault("data", "").split("\\|");
        int taken = 0;
        StringBuilder order = new StringBuilder("order ofc=" + query.get("ofc") + " stl=" + query.get("stl")
                + " ter=" + query.get("ter") + " dop=" + query.get("dop") + ":");
        for (String line : lines) {
            String[] f = line.split("\\*", -1);
            String[] product = products.stream().filter(p -> p[4].equals(f[0])).findFirst().orElse(null);
            if (product == null || f.length < 4) continue;
            taken++;
            String msg = URLDecoder.decode(f[3], StandardCharsets.UTF_8);
            order.append(" ").append(f[0]).append("*").append(f[1]).append(msg.isEmpty() ? "" : "*" + msg);
        }
        System.out.println(order + " (" + taken + " of " + lines.length + " lines)");
        return "<RESULT" + attr("send", taken) + attr("rec", taken) + "/>";
    }
}
