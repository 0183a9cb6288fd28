/*
 * StubServer: a stand-in for the game server, for running and testing the client on this machine.
 * It is not the real server. It answers what the client sends, from the data files under
 * stubs/data, and logs every packet and request it gets and what it answers.
 *
 * Run:  javac --release 8 -d /tmp/stubout stubs/src/*.java
 *       java -cp /tmp/stubout StubServer [port [httpPort [dataDir]]]
 * (or -Dport=, -DhttpPort=, -Ddata=; defaults 47000, port + 1, stubs/data). Listens on 127.0.0.1.
 *
 * Socket side (the client's NetworkSender, address setting Server-Address = 127.0.0.1:47000):
 *   A connection starts with one byte, the channel (1 game actions, 2 resources). Then both ways:
 *   frames = int byte count + packet. Packets: big-endian ints, a string = unsigned short byte
 *   count + UTF-8 bytes. Mode 2 (after the key): a string whose count has bit 0x8000 set has its
 *   bytes XORed with the key (byte i ^ key[i % n]); text bodies of 101 replies (types 2, 11, 4)
 *   are XORed too; ints and raw bytes never are.
 *   Channel 2: client 11 handshake (app, version, locale, platform, project). An unknown project
 *   (server.properties "projects") gets 11 (string "refused", string error text); else 9 (int n,
 *   n ints key) and the start info (data/start.txt) as 101 type 4. Client 100 (int request id,
 *   string[, string action, int length, bytes]) gets 101 (int id, int total, body) by id % 100:
 *   1 asset batch of the keys "obj_1,view_2,..." from data/assets/<key>.*, 2 and 11 page text by
 *   URL from data/pages/, 3 image bytes by name, 4 start info; other types an empty body.
 *   Channel 1: game packets; see handleGamePacket.
 * HTTP side (the client's Downloader, Base-Url = http://127.0.0.1:47001/): GET or multipart POST.
 *   By the last part of the path (up to a '&'): api?... page text (Api-Url .../api), page?keys...
 *   asset batch (Page-Url .../page: buildUrl type 1), start start info, anything else an image
 *   named by that part.
 *   Bodies are plain.
 * Images that have no file are blank single-colour PNGs made here (size from images.properties).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Random;

import javax.imageio.ImageIO;

public final class StubServer {

    static File data;
    static Properties config = new Properties();
    static Properties images = new Properties();
    static int sessions = 0;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(arg(args, 0, "port", "47000"));
        int httpPort = Integer.parseInt(arg(args, 1, "httpPort", String.valueOf(port + 1)));
        data = new File(arg(args, 2, "data", new File("stubs/data").isDirectory() ? "stubs/data" : "data"));
        load(config, "server.properties");
        load(images, "images.properties");

        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 10);
        http.createContext("/", new HttpSide());
        http.start();
        ServerSocket server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        log("-", "stand-in game server: socket 127.0.0.1:" + port + ", http 127.0.0.1:" + httpPort
                + ", data " + data.getAbsolutePath() + ", projects " + config.getProperty("projects"));
        while (true) {
            final Socket socket = server.accept();
            new Thread() {
                public void run() {
                    new Session(socket).run();
                }
            }.start();
        }
    }

    static String arg(String[] args, int i, String property, String fallback) {
        return args.length > i ? args[i] : System.getProperty(property, fallback);
    }

    static void load(Properties p, String name) throws IOException {
        File f = new File(data, name);
        if (f.isFile()) {
            InputStream in = new FileInputStream(f);
            p.load(in);
            in.close();
        }
    }

    static synchronized void log(String who, String text) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " [" + who + "] " + text);
    }

    /** One client connection (one channel). */
    static final class Session {
        final Socket socket;
        DataInputStream in;
        DataOutputStream out;
        String who;
        int channel;
        byte[] key;
        int seq = 0;

        Session(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try {
                in = new DataInputStream(socket.getInputStream());
                out = new DataOutputStream(socket.getOutputStream());
                channel = in.read();
                synchronized (StubServer.class) {
                    who = "ch" + channel + "#" + (++sessions);
                }
                log(who, "connected from " + socket.getRemoteSocketAddress());
                while (!socket.isClosed()) {
                    byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    Packet p = new Packet(frame, key);
                    if (channel == 2) {
                        handleResourcePacket(p);
                    } else if (channel == 1) {
                        handleGamePacket(p);
                    } else {
                        log(who, "unknown channel, packet of " + frame.length + " bytes: " + hex(frame));
                    }
                }
            } catch (IOException e) {
                log(who, "closed: " + e);
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        void handleResourcePacket(Packet p) throws IOException {
            int id = p.readInt();
            if (id == 11) {
                String app = p.readString(), version = p.readString(), locale = p.readString();
                String platform = p.readString(), project = p.readString();
                log(who, "recv 11 handshake app=" + app + " version=" + version + " locale=" + locale
                        + " platform=" + platform + " project=" + project);
                if (!accepted(project)) {
                    String error = "Unknown project: " + project;
                    send(new Packet().writeInt(11).writeString("refused", null).writeString(error, null));
                    log(who, "sent 11 refused: " + error);
                    socket.close();
                    return;
                }
                Random random = new Random();
                key = new byte[Integer.parseInt(config.getProperty("keyLength", "8"))];
                Packet k = new Packet().writeInt(9).writeInt(key.length);
                for (int i = 0; i < key.length; i++) {
                    key[i] = (byte) (1 + random.nextInt(255));
                    k.writeInt(key[i] & 0xFF);
                }
                send(k);
                log(who, "sent 9 key of " + key.length + " ints");
                reply(++seq * 100 + 4, "start", null);
                return;
            }
            if (key == null) {
                log(who, "recv " + id + " before the handshake, ignored: " + hex(p.data));
                return;
            }
            if (id == 100) {
                int rid = p.readInt();
                String text = p.readString();
                byte[] upload = null;
                if (p.remaining() > 0) {
                    String action = p.readString();
                    upload = p.readBytes(p.readInt());
                    log(who, "recv 100 id=" + rid + " upload \"" + text + "\" action=" + action
                            + " content=" + new String(upload, StandardCharsets.UTF_8));
                } else {
                    log(who, "recv 100 id=" + rid + " \"" + text + "\"");
                }
                reply(rid, text, upload);
                return;
            }
            log(who, "recv " + id + " (not handled): " + hex(p.data));
        }

        /** Answers request rid (type rid % 100) for text (keys, URL or name) with a 101. */
        void reply(int rid, String text, byte[] upload) throws IOException {
            int type = rid % 100;
            byte[] body;
            boolean encoded = type == 2 || type == 11 || type == 4;
            if (type == 1) {
                body = assetBatch(text, who);
            } else if (type == 2 || type == 11) {
                body = page(text, upload, who);
            } else if (type == 3) {
                body = image(text, who);
            } else if (type == 4) {
                body = startInfo(who);
            } else {
                body = new byte[0];
                log(who, "request type " + type + " has no answer: empty body");
            }
            Packet r = new Packet().writeInt(101).writeInt(rid).writeInt(body.length);
            r.writeRaw(encoded ? Packet.xor(body.clone(), key) : body);
            send(r);
            log(who, "sent 101 id=" + rid + " type " + type + ", " + body.length + " bytes");
        }

        // ===== GAME PACKETS (channel 1) =====================================================
        // The game packets are defined by the client's GameManager (SEND_* in, GOT_* out). This
        // is the place to answer them: read the fields with p.readInt()/p.readString(), then
        // answer with send(new Packet().writeInt(GOT_...).writeString(scene, null)...).
        // For now every packet is only logged.
        void handleGamePacket(Packet p) throws IOException {
            int id = p.readInt();
            log(who, "recv game packet " + id + ": " + hex(p.data));
        }
        // =====================================================================================

        synchronized void send(Packet p) throws IOException {
            out.writeInt(p.size());
            out.write(p.bytes());
            out.flush();
        }
    }

    static boolean accepted(String project) {
        for (String name : config.getProperty("projects", "").split(",")) {
            if (name.trim().equals(project)) {
                return true;
            }
        }
        return false;
    }

    /** The loadAssets stream for the keys: int count, records, int 0 images to prefetch. */
    static byte[] assetBatch(String keys, String who) throws IOException {
        Packet body = new Packet();
        int count = 0;
        String sent = "";
        for (String key : keys.split(",")) {
            key = key.trim();
            int cut = key.lastIndexOf('_');
            String prefix = cut > 0 ? key.substring(0, cut) : "";
            int type = prefix.equals("img") ? 1 : prefix.equals("obj") ? 2 : prefix.equals("view") ? 3
                    : prefix.equals("snd") ? 4 : prefix.equals("world") ? 7 : 0;
            int id;
            try {
                id = Integer.parseInt(key.substring(cut + 1));
            } catch (RuntimeException e) {
                type = 0;
                id = 0;
            }
            byte[] bytes = type == 1 ? image(key, null) : type != 0 ? file("assets", key) : null;
            if (bytes == null) {
                log(who, "  no data for " + key + ", left out");
                continue;
            }
            body.writeInt(type).writeInt(id).writeInt(bytes.length).writeRaw(bytes);
            if (type != 4) {
                // priority for images, version for objects, views and worlds
                body.writeInt(Integer.parseInt(config.getProperty(type == 1 ? "imagePriority" : "version", "1")));
            }
            count++;
            sent += " " + key + "(" + bytes.length + ")";
        }
        body.writeInt(0);
        log(who, "  asset batch " + count + " of " + keys.split(",").length + ":" + sent);
        Packet all = new Packet().writeInt(count);
        return all.writeRaw(body.bytes()).bytes();
    }

    /**
     * Page text for a URL: data/pages/NAME.txt, NAME being the URL with every character other than
     * letters, digits, '.', '-' and '_' made '_'; failing that the URL up to its first '?' or '&'.
     * "{url}" in the text becomes the URL, "{data}" the posted content.
     */
    static String pageText(String url, byte[] upload, String who) throws IOException {
        String name = url.replaceAll("[^A-Za-z0-9._-]", "_");
        byte[] bytes = file("pages", name + ".txt");
        int cut = url.replaceAll("[?&]", "&").indexOf('&');
        if (bytes == null && cut >= 0) {
            bytes = file("pages", url.substring(0, cut).replaceAll("[^A-Za-z0-9._-]", "_") + ".txt");
        }
        String text;
        if (bytes == null) {
            text = "Page not found: " + url;
            log(who, "  no page file for \"" + url + "\" (" + name + ".txt)");
        } else {
            text = new String(bytes, StandardCharsets.UTF_8);
        }
        String posted = upload == null ? "" : new String(upload, StandardCharsets.UTF_8);
        return text.replace("{url}", url).replace("{data}", posted);
    }

    static byte[] page(String url, byte[] upload, String who) throws IOException {
        return pageText(url, upload, who).getBytes(StandardCharsets.UTF_8);
    }

    static byte[] startInfo(String who) throws IOException {
        byte[] bytes = file("", "start.txt");
        if (bytes == null) {
            log(who, "  no start.txt: empty start info");
            return new byte[0];
        }
        return bytes;
    }

    /**
     * Image bytes by name (the last part of a path, without extension): data/assets/NAME.png, or a
     * blank PNG of one colour, size and colour from images.properties (NAME=WxH[,RRGGBB]).
     */
    static byte[] image(String name, String who) throws IOException {
        name = name.substring(name.lastIndexOf('/') + 1).split("[?&]")[0];
        if (name.indexOf('.') > 0) {
            name = name.substring(0, name.indexOf('.'));
        }
        byte[] bytes = file("assets", name + ".png");
        if (bytes != null) {
            return bytes;
        }
        String[] spec = images.getProperty(name, config.getProperty("imageSize", "32x32")).split("[x,]");
        int color = spec.length > 2 ? Integer.parseInt(spec[2].trim(), 16) : (name.hashCode() & 0x7F7F7F) | 0x404040;
        BufferedImage img = new BufferedImage(Integer.parseInt(spec[0].trim()), Integer.parseInt(spec[1].trim()),
                BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(new Color(color));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        if (who != null) {
            log(who, "  image " + name + ": blank " + img.getWidth() + "x" + img.getHeight() + " #"
                    + Integer.toHexString(color));
        }
        return png.toByteArray();
    }

    /** data/DIR/NAME, or in data/assets the first file NAME.*; null when there is none. */
    static byte[] file(String dir, String name) throws IOException {
        File folder = dir.length() == 0 ? data : new File(data, dir);
        File f = new File(folder, name);
        if (!f.isFile() && dir.equals("assets")) {
            File[] all = folder.listFiles();
            for (int i = 0; all != null && i < all.length; i++) {
                if (all[i].getName().startsWith(name + ".")) {
                    f = all[i];
                }
            }
        }
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < b.length && i < 64; i++) {
            s.append(String.format("%02x", b[i] & 0xFF));
        }
        return s.append(b.length > 64 ? "..." : "").toString();
    }

    /** The HTTP side, for the client's Downloader. */
    static final class HttpSide implements HttpHandler {
        public void handle(HttpExchange ex) throws IOException {
            String who = "http";
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            query = query == null ? "" : URLDecoder.decode(query, "UTF-8");
            byte[] upload = null;
            if ("POST".equals(ex.getRequestMethod())) {
                upload = multipart(readAll(ex.getRequestBody()), ex.getRequestHeaders().getFirst("Content-Type"));
            }
            log(who, "recv " + ex.getRequestMethod() + " " + ex.getRequestURI()
                    + (upload == null ? "" : " posted: " + new String(upload, StandardCharsets.UTF_8)));
            byte[] body;
            String what;
            String name = path.substring(path.lastIndexOf('/') + 1).split("[&;]")[0];
            if (name.equals("api")) {
                String url = strip(query, "sid,d,client,bv,lng,w,h,userid,Device,ProjectName,ref,par,fontH,ver");
                body = page(url, upload, who);
                what = "page \"" + url + "\"";
            } else if (name.equals("page")) {
                String keys = strip(query, "lng,ver");
                body = assetBatch(keys, who);
                what = "asset batch " + keys;
            } else if (name.equals("start")) {
                body = startInfo(who);
                what = "start info";
            } else {
                body = image(path, who);
                what = "image " + path;
            }
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, body.length);
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
            log(who, "sent 200 " + what + ", " + body.length + " bytes");
        }

        /** The query without the named parameters (those buildUrl adds). */
        static String strip(String query, String names) {
            StringBuilder kept = new StringBuilder();
            for (String part : query.split("&")) {
                String name = part.indexOf('=') >= 0 ? part.substring(0, part.indexOf('=')) : part;
                if (part.length() > 0 && ("," + names + ",").indexOf("," + name + ",") < 0) {
                    kept.append(kept.length() > 0 ? "&" : "").append(part);
                }
            }
            return kept.toString();
        }

        /** The parts of a multipart body as name=value&..., or the body itself when not multipart. */
        static byte[] multipart(byte[] body, String type) {
            int at = type == null ? -1 : type.indexOf("boundary=");
            if (at < 0) {
                return body;
            }
            String boundary = "--" + type.substring(at + 9).trim();
            String text = new String(body, StandardCharsets.ISO_8859_1);
            StringBuilder fields = new StringBuilder();
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                int head = part.indexOf("\r\n\r\n");
                int name = part.indexOf("name=\"");
                if (head < 0 || name < 0 || name > head) {
                    continue;
                }
                String value = part.substring(head + 4);
                if (value.endsWith("\r\n")) {
                    value = value.substring(0, value.length() - 2);
                }
                fields.append(fields.length() > 0 ? "&" : "")
                        .append(part.substring(name + 6, part.indexOf('"', name + 6))).append('=').append(value);
            }
            return fields.toString().getBytes(StandardCharsets.ISO_8859_1);
        }

        static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                b.write(buf, 0, n);
            }
            return b.toByteArray();
        }
    }

    /** A packet in the client's format (its own code: no client class is used). */
    static final class Packet {
        byte[] data;
        int pos;
        byte[] key;
        ByteArrayOutputStream written = new ByteArrayOutputStream();

        Packet() {
        }

        Packet(byte[] data, byte[] key) {
            this.data = data;
            this.key = key;
        }

        int remaining() {
            return data.length - pos;
        }

        int readInt() {
            int v = ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16) | ((data[pos + 2] & 0xFF) << 8)
                    | (data[pos + 3] & 0xFF);
            pos += 4;
            return v;
        }

        byte[] readBytes(int n) {
            byte[] b = new byte[n];
            System.arraycopy(data, pos, b, 0, n);
            pos += n;
            return b;
        }

        /** Count with bit 0x8000 = encoded with the key. */
        String readString() {
            int n = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
            pos += 2;
            byte[] b = readBytes(n & 0x7FFF);
            if ((n & 0x8000) != 0) {
                xor(b, key);
            }
            return new String(b, StandardCharsets.UTF_8);
        }

        Packet writeInt(int v) {
            written.write(v >>> 24);
            written.write(v >>> 16);
            written.write(v >>> 8);
            written.write(v);
            return this;
        }

        /** With a key the bytes are encoded and the count gets bit 0x8000. */
        Packet writeString(String s, byte[] key) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            int n = b.length | (key == null ? 0 : 0x8000);
            written.write(n >>> 8);
            written.write(n);
            return writeRaw(key == null ? b : xor(b, key));
        }

        Packet writeRaw(byte[] b) {
            written.write(b, 0, b.length);
            return this;
        }

        int size() {
            return written.size();
        }

        byte[] bytes() {
            return written.toByteArray();
        }

        static byte[] xor(byte[] b, byte[] key) {
            for (int i = 0; key != null && key.length > 0 && i < b.length; i++) {
                b[i] ^= key[i % key.length];
            }
            return b;
        }
    }
}
