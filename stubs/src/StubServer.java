/*
 * StubServer: a stand-in for the game server, for running and testing the client on this machine.
 * It is not the real server. It answers what the client sends, from the data files under
 * stubs/data, and logs every packet and request it gets and what it answers.
 *
 * Run:  javac --release 8 -d /tmp/stubout stubs/src/*.java
 *       java -cp /tmp/stubout StubServer [port [httpPort [dataDir]]]
 * (defaults 47000, port + 1, stubs/data). Listens on 127.0.0.1.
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
 *   1 asset batch of the keys "obj_1,view_2,..." from data/assets/<key>.txt, 2 and 11 page text by
 *   URL from data/pages/, 3 image bytes by name, 4 start info.
 *   Channel 1: game packets (GameManager's SEND_* in, GOT_* out), answered from
 *   data/actions.properties; see handleGamePacket.
 * HTTP side (the client's Downloader, Base-Url = http://127.0.0.1:47001/): GET or multipart POST.
 *   By the last part of the path (up to a '&'): api?... page text (Api-Url .../api), page?keys...
 *   asset batch (Page-Url .../page: buildUrl type 1), start start info, anything else an image
 *   named by that part.
 *   Bodies are plain.
 * Images are blank single-colour PNGs made here (size and colour from images.properties).
 * Objects, views, worlds and sounds are written in a short text form (data/assets/KEY.txt) that
 * is packed here into the client's binary when the key is served; see pack.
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
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class StubServer {

    static File data;
    static Properties config = new Properties();
    static Properties images = new Properties();
    static int sessions = 0;
    /** The key of the last handshake: the game channel (1) carries no handshake of its own. */
    static volatile byte[] lastKey;
    /** The player's position as the client last sent it (SEND_POSITION). */
    static volatile int playerX, playerY;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "47000");
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : port + 1;
        data = new File(args.length > 2 ? args[2] : "stubs/data");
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
                if (channel == 1) {
                    key = lastKey;
                    startGame();
                }
                while (!socket.isClosed()) {
                    byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    Packet p = new Packet(frame, key);
                    if (channel == 2) {
                        handleResourcePacket(p);
                    } else {
                        handleGamePacket(p);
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
                    send(new Packet().writeInt(11).writeString("refused").writeString(error));
                    log(who, "sent 11 refused: " + error);
                    socket.close();
                    return;
                }
                Random random = new Random();
                key = new byte[8];
                Packet k = new Packet().writeInt(9).writeInt(key.length);
                for (int i = 0; i < key.length; i++) {
                    key[i] = (byte) (1 + random.nextInt(255));
                    k.writeInt(key[i] & 0xFF);
                }
                lastKey = key;
                send(k);
                log(who, "sent 9 key of " + key.length + " ints");
                reply(4, "start", null);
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
            log(who, "recv " + id + ", not answered");
        }

        /** Answers request rid (type rid % 100) for text (keys, URL or name) with a 101. */
        void reply(int rid, String text, byte[] upload) throws IOException {
            int type = rid % 100;
            byte[] body = type == 1 ? assetBatch(text, who) : type == 3 ? image(text) : type == 4 ? file("start.txt")
                    : pageText(text, upload, who).getBytes(StandardCharsets.UTF_8);
            Packet r = new Packet().writeInt(101).writeInt(rid).writeInt(body.length);
            // text bodies (start info, pages) are encoded, the asset batch and image bytes are not
            r.writeRaw(type == 1 || type == 3 ? body : Packet.xor(body, key));
            send(r);
            log(who, "sent 101 id=" + rid + " type " + type + ", " + body.length + " bytes");
        }

        // ===== GAME PACKETS (channel 1) =====================================================
        // Client packets: int type, int code, string text (GameManager.sendPacket). The answers
        // come from data/actions.properties (read again at each connect): the entries KEY, KEY.1,
        // KEY.2, ... of an event are sent in that order. Events: "connect" (channel 1 opened),
        // "ready" (first position: the world is shown), the object id of SEND_OBJECT_ACTION,
        // "slot.CODE" for SEND_SLOT_ACTION. An entry is one GOT_* packet; see answer ("pagefile
        // URL" sends the page of data/pages as "page").
        Properties actions = new Properties();
        /** How often each event came since the stand-in started. */
        static final Map<String, Integer> uses = new HashMap<String, Integer>();
        boolean ready;

        void startGame() throws IOException {
            load(actions, "actions.properties");
            run("connect");
        }

        void handleGamePacket(Packet p) throws IOException {
            int type = p.readInt();
            int code = p.readInt();
            String text = p.readString();
            String what = type == 7 ? "slot action" : type == 8 ? "object action" : type == 9 ? "tile action"
                    : type == 10 ? "object moved" : type == 12 ? "position" : type == 13 ? "stats" : "packet";
            log(who, "recv " + type + " " + what + " code=" + code + " text=\"" + text + "\"");
            if (type == 12) {
                String[] xy = text.split(" ");
                playerX = Integer.parseInt(xy[0]);
                playerY = Integer.parseInt(xy[1]);
                log(who, "  player " + code + " at " + playerX + "," + playerY);
                if (!ready) {
                    ready = true;
                    run("ready");
                }
            } else if (type == 8) {
                run("" + code);
            } else if (type == 7) {
                run("slot." + code);
            }
        }

        /**
         * Sends the entries of an event. In them {count} is how often the event came, {dir} "" on
         * odd counts and "-" on even ones, {x} {y} the player's last position.
         */
        void run(String event) throws IOException {
            int count;
            synchronized (uses) {
                count = uses.containsKey(event) ? uses.get(event) + 1 : 1;
                uses.put(event, count);
            }
            String entry = actions.getProperty(event);
            if (entry == null) {
                log(who, "  no answer for " + event);
            }
            for (int i = 1; entry != null; entry = actions.getProperty(event + "." + i++)) {
                answer(entry.replace("{count}", "" + count).replace("{dir}", count % 2 == 1 ? "" : "-")
                        .replace("{x}", "" + playerX).replace("{y}", "" + playerY));
            }
        }

        /**
         * One answer "NAME field ...": NAME picks the GOT_* packet and its fields (s string, i int);
         * a string may be quoted, "-" is empty, and the last field takes the rest of the line.
         */
        void answer(String entry) throws IOException {
            String[] answers = {"cmd 20 ss", "slots 21 sis", "focus 22 si", "sync 23 siiiiii", "text 24 sis",
                    "fill 25 sis", "chat 26 sssi", "page 27 s", "notify 28 sii", "session 29 s", "extra 30 sis",
                    "addtext 31 sis", "movemode 32 siiii", "center 33 sii", "reset 34 s"};
            if (entry.startsWith("pagefile ")) {
                entry = "page " + pageText(entry.substring(9).trim(), null, who);
            }
            Matcher m = Pattern.compile("\"[^\"]*\"|\\S+").matcher(entry.trim());
            String name = m.find() ? m.group() : "";
            for (String a : answers) {
                String[] spec = a.split(" ");
                if (!spec[0].equals(name)) {
                    continue;
                }
                Packet out = new Packet().writeInt(Integer.parseInt(spec[1]));
                String fields = spec[2];
                for (int f = 0; f < fields.length(); f++) {
                    if (!m.find()) {
                        throw new IOException("too few fields in answer: " + entry);
                    }
                    String v = f == fields.length() - 1 ? entry.trim().substring(m.start()) : m.group();
                    v = v.length() > 1 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1)
                            : v.equals("-") ? "" : v;
                    if (fields.charAt(f) == 'i') {
                        out.writeInt(Integer.parseInt(v.trim()));
                    } else {
                        out.writeString(v);
                    }
                }
                send(out);
                log(who, "  sent " + spec[1] + " " + entry);
                return;
            }
            log(who, "  unknown answer: " + entry);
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

    /**
     * The loadAssets stream for the keys: int count, records, int 0 images to prefetch. An object
     * brings the views of its tag 2 along, ahead of it: the client files a view into its layer when
     * the object is parsed, so the view's data (tag 7 layer) has to be there by then.
     */
    static byte[] assetBatch(String keys, String who) throws IOException {
        Packet body = new Packet();
        int count = 0;
        String sent = "";
        List<String> wanted = new ArrayList<String>();
        for (String key : keys.split(",")) {
            byte[] text = key.startsWith("obj_") ? file("assets/" + key + ".txt") : null;
            Matcher views = Pattern.compile("(?m)^2 ints:(\\S+)").matcher(text == null ? "" : new String(text, "UTF-8"));
            for (String v : views.find() ? views.group(1).split(",") : new String[0]) {
                if (!wanted.contains("view_" + v)) {
                    wanted.add("view_" + v);
                }
            }
            wanted.remove(key);
            wanted.add(key);
        }
        for (String key : wanted) {
            int cut = key.lastIndexOf('_');
            String prefix = key.substring(0, cut);
            int type = prefix.equals("img") ? 1 : prefix.equals("obj") ? 2 : prefix.equals("view") ? 3
                    : prefix.equals("snd") ? 4 : 7;
            int id = Integer.parseInt(key.substring(cut + 1));
            byte[] bytes = type == 1 ? image(key) : asset(key, who);
            if (bytes == null) {
                log(who, "  no data for " + key + ", left out");
                continue;
            }
            body.writeInt(type).writeInt(id).writeInt(bytes.length).writeRaw(bytes);
            if (type != 4) {
                body.writeInt(1); // priority for images, version for objects, views and worlds
            }
            count++;
            sent += " " + key + "(" + bytes.length + ")";
        }
        body.writeInt(0);
        log(who, "  asset batch " + count + " of " + wanted.size() + ":" + sent);
        Packet all = new Packet().writeInt(count);
        return all.writeRaw(body.bytes()).bytes();
    }

    /** data/assets/KEY.txt packed (see pack); null when there is none. */
    static byte[] asset(String key, String who) throws IOException {
        byte[] text = file("assets/" + key + ".txt");
        try {
            return text == null ? null : pack(key, new String(text, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            log(who, "  cannot pack " + key + ".txt: " + e);
            return null;
        }
    }

    /**
     * The text form of an asset, one record a line; '#' starts a comment (outside quotes).
     *   obj_N, view_N: "TAG value ...": the tag is an int, each value is TYPE:V with TYPE int,
     *     short, str (a word or "quoted"), ints or shorts (int count, then the values). int:1,2
     *     and short:1,2 write several, no count.
     *   world_N: "obj KIND X Y" per object (ids 1001, 1002, ... in this order), "label event=script".
     *   snd_N: "tone HZ MS", a MIDI file of one note.
     */
    static byte[] pack(String key, String text) {
        Packet out = new Packet();
        List<String> objects = new ArrayList<String>();
        List<String> labels = new ArrayList<String>();
        for (String line : text.split("\n")) {
            List<String> t = new ArrayList<String>();
            Matcher m = Pattern.compile("(\\w+:)?\"[^\"]*\"|\\S+").matcher(line);
            while (m.find() && !m.group().startsWith("#")) {
                t.add(m.group());
            }
            if (t.isEmpty()) {
                continue;
            }
            if (key.startsWith("world_")) {
                if (t.get(0).equals("obj")) {
                    objects.add(t.get(1) + " " + t.get(2) + " " + t.get(3));
                } else if (t.get(0).equals("label")) {
                    labels.add(t.get(1));
                }
            } else if (key.startsWith("snd_")) {
                return tone(Integer.parseInt(t.get(1)), Integer.parseInt(t.get(2)));
            } else {
                out.writeInt(Integer.parseInt(t.get(0)));
                for (String v : t.subList(1, t.size())) {
                    value(out, v.substring(0, v.indexOf(':')), v.substring(v.indexOf(':') + 1).replace("\"", ""));
                }
            }
        }
        if (key.startsWith("world_")) {
            out.writeString(key).writeInt(objects.size());
            for (String o : objects) {
                String[] f = o.split(" ");
                out.writeInt(Integer.parseInt(f[0])).writeShort(Integer.parseInt(f[1])).writeShort(Integer.parseInt(f[2]));
            }
            out.writeRaw(new byte[] {(byte) (labels.isEmpty() ? 0 : 1)});
            if (!labels.isEmpty()) {
                out.writeInt(labels.size());
                for (String l : labels) {
                    out.writeString(l);
                }
            }
        }
        return out.bytes();
    }

    static void value(Packet out, String type, String v) {
        if (type.equals("str")) {
            out.writeString(v);
        } else if (type.matches("ints?|shorts?")) {
            String[] n = v.split(",");
            if (type.endsWith("s")) {
                out.writeInt(n.length);
            }
            for (String x : n) {
                if (type.startsWith("short")) {
                    out.writeShort(Integer.parseInt(x.trim()));
                } else {
                    out.writeInt(Integer.parseInt(x.trim()));
                }
            }
        } else {
            throw new IllegalArgumentException("unknown value type " + type);
        }
    }

    /** A MIDI file (one track) of one note of about hz Hz, ms milliseconds long at 120 bpm. */
    static byte[] tone(int hz, int ms) {
        int note = (int) Math.round(69 + 12 * Math.log(hz / 440.0) / Math.log(2));
        int ticks = ms * 480 / 500;
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write(0);
        t.write(0x90);
        t.write(note);
        t.write(100);
        for (int shift = 21; shift > 0; shift -= 7) {
            if ((ticks >> shift) != 0) {
                t.write(0x80 | ((ticks >> shift) & 0x7F));
            }
        }
        t.write(ticks & 0x7F);
        t.write(0x80);
        t.write(note);
        t.write(0);
        t.write(new byte[] {0, (byte) 0xFF, 0x2F, 0}, 0, 4);
        byte[] track = t.toByteArray();
        ByteBuffer b = ByteBuffer.allocate(22 + track.length);
        b.put("MThd".getBytes()).putInt(6).putShort((short) 0).putShort((short) 1).putShort((short) 480)
                .put("MTrk".getBytes()).putInt(track.length).put(track);
        return b.array();
    }

    /**
     * Page text for a URL: data/pages/NAME.txt, NAME being the URL up to its first '?' or '&' with
     * every character other than letters, digits, '.', '-' and '_' made '_'. "{url}" in the text
     * becomes the URL, "{data}" the posted content.
     */
    static String pageText(String url, byte[] upload, String who) throws IOException {
        String name = url.split("[?&]")[0].replaceAll("[^A-Za-z0-9._-]", "_");
        byte[] bytes = file("pages/" + name + ".txt");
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

    /**
     * A blank PNG for an image name (the last part of a path, without extension), its size and
     * colour from images.properties (NAME=WxH[,RRGGBB]; else 32x32 and a colour from the name).
     */
    static byte[] image(String name) throws IOException {
        name = name.substring(name.lastIndexOf('/') + 1).split("[?&]")[0];
        if (name.indexOf('.') > 0) {
            name = name.substring(0, name.indexOf('.'));
        }
        String[] spec = images.getProperty(name, "32x32").split("[x,]");
        int color = spec.length > 2 ? Integer.parseInt(spec[2].trim(), 16) : (name.hashCode() & 0x7F7F7F) | 0x404040;
        BufferedImage img = new BufferedImage(Integer.parseInt(spec[0].trim()), Integer.parseInt(spec[1].trim()),
                BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(new Color(color));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return png.toByteArray();
    }

    /** data/PATH; null when there is none. */
    static byte[] file(String path) throws IOException {
        File f = new File(data, path);
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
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
                body = pageText(url, upload, who).getBytes(StandardCharsets.UTF_8);
                what = "page \"" + url + "\"";
            } else if (name.equals("page")) {
                String keys = strip(query, "lng,ver");
                body = assetBatch(keys, who);
                what = "asset batch " + keys;
            } else if (name.equals("start")) {
                body = file("start.txt");
                what = "start info";
            } else {
                body = image(path);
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
            // the boundary is a parameter of the media type: after a ';'
            java.util.regex.Matcher at = java.util.regex.Pattern.compile(";\\s*boundary=([^;]+)").matcher(type == null ? "" : type);
            if (!at.find()) {
                return body;
            }
            String boundary = "--" + at.group(1).trim();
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

        /** Plain (the stand-in never encodes what it sends). */
        Packet writeString(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            writeShort(b.length);
            return writeRaw(b);
        }

        Packet writeShort(int v) {
            written.write(v >>> 8);
            written.write(v);
            return this;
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
