/*
 * Keeps five static caches of game assets (objects, views, sounds, worlds and images) and fetches
 * the missing ones from a server. Each getter looks up its cache by key. On a miss it stores an
 * empty placeholder, fills it from AssetStore when a stored copy exists, and otherwise queues the
 * key for download. flushQueue sends the queued requests one at a time, over the channel-2
 * connection or else through the HTTP Downloader. The run loop polls channel-2 replies, and
 * handleMessage routes each one by the last two digits of its request id. loadAssets fills the
 * caches and saveAll persists dirty entries. The constructor must run before any getter, because
 * it creates the caches.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import main.CMidlet;

/**
 * The thread instance only runs the receive loop. All cache, queue and counter state is static and
 * is shared by every thread that calls the getters.
 */
public final class ResourceManager
        extends Thread {

    // Caches keyed by "obj_", "view_", "snd_", "world_" and "img_" + id.
    private static Hashtable objectCache;
    private static Hashtable viewCache;
    private static Hashtable soundCache;
    private static Hashtable worldCache;
    private static Hashtable imageCache;
    // Request id -> requested name.
    public static Hashtable requestNames = new Hashtable(10);
    /**
     * Minimum milliseconds per processed tick inside each one-second window of run; 100 allows at
     * most 10 processIncoming calls per second.
     */
    public static int pollPeriod = 100;
    public static long lastTickTime = 0L;
    public static int tickCount = 0;
    /**
     * Start of the current one-second rate window used by run.
     */
    private static long windowStart = 0L;
    public static String sessionId = "";
    /**
     * Time of the last cleanImages pass; passes less than 10 seconds apart are refused.
     */
    public static long lastCleanTime = 0L;
    /**
     * Head of the outgoing request list. flushQueue sends the head only once it is sealed, then
     * unlinks it.
     */
    public static QueueNode queueHead;
    /**
     * Last node of the request list; appendEntry links new nodes after it.
     */
    public static QueueNode queueTail;
    /**
     * Guards the request list and pendingRequests, which are touched by the receive thread and by
     * callers of enqueue.
     */
    public static Object queueLock = new Object();
    public static String hexDigits = "0123456789ABCDEF";
    /**
     * Increments with every registered request, so ids stay unique while the two low digits carry
     * the packet type.
     */
    public static int requestSeq = 1;
    /**
     * Raised by registerName and lowered by handleMessage. flushQueue sends only at zero, so at
     * most one queued request is in flight at a time.
     */
    public static int pendingRequests = 0;
    public static long lastSaveTime = 0L;
    /**
     * Running totals of decoded image bytes, pixels and count, added to by loadAssets.
     */
    public static int totalPixels;
    public static int totalBytes;
    public static int imageCount;
    /**
     * Set until the first world arrives in loadAssets, which then requests one redraw.
     */
    public static boolean firstLoad;
    public static Class imageRefClass;

    static {
        totalPixels = 0;
        totalBytes = 0;
        imageCount = 0;
        firstLoad = true;
    }

    /**
     * Creates all five caches. The getters synchronize on these tables, so calling one before this
     * constructor throws NullPointerException.
     */
    public ResourceManager() {
        objectCache = new Hashtable(100);
        viewCache = new Hashtable(100);
        soundCache = new Hashtable(5);
        worldCache = new Hashtable(5);
        imageCache = new Hashtable();
    }

    /**
     * Stores into the image cache, not the object cache. It does nothing before the constructor
     * has run.
     */
    public static void cacheObject(String id, Object object) {
        if (imageCache == null) {
            return;
        }
        synchronized (imageCache) {
            imageCache.put(id, object);
        }
    }

    /**
     * On a hit the cached Resource is returned as is, with no version check. On a miss a
     * placeholder is cached first. If AssetStore holds the key, the placeholder takes the stored
     * version, but it gets the stored data only when that version is at least the advertised one.
     * For example, stored 3 and advertised 5 leaves the data empty and queues the key for a fresh
     * copy.
     */
    public static Resource getObject(String key, boolean should_enqueue_download, int advertised_version) {
        Resource res;
        synchronized (objectCache) {
            res = (Resource) objectCache.get(key);
            if (res == null) {
                res = new Resource(key);
                objectCache.put(key, res);
                if (AssetStore.findEntry(key) != null) {
                    res.setVersion(AssetStore.cache.version);
                    if (AssetStore.cache.version >= advertised_version) {
                        res.setData(AssetStore.cache.data);
                    } else {
                        enqueue(key);
                    }
                } else if (should_enqueue_download) {
                    enqueue(key);
                }
            }
            return res;
        }
    }

    /**
     * A stored entry with data is used at once. A stored entry without data forces a download even
     * when should_enqueue_download is false.
     */
    public static Resource getView(String key, boolean should_enqueue_download) {
        synchronized (viewCache) {
            Resource res = (Resource) viewCache.get(key);
            if (res == null) {
                res = new Resource(key);
                viewCache.put(key, res);
                if (AssetStore.findEntry(key) != null) {
                    if (AssetStore.cache.data != null) {
                        res.setData(AssetStore.cache.data);
                        return res;
                    }
                    should_enqueue_download = true;
                }
                if (should_enqueue_download) {
                    enqueue(key);
                }
            }
            return res;
        }
    }

    /**
     * Sounds are never read from AssetStore; a miss only queues the key when asked to.
     */
    public static Resource getSound(String key, boolean should_enqueue_download) {
        synchronized (soundCache) {
            Resource res = (Resource) soundCache.get(key);
            if (res == null) {
                res = new Resource(key);
                soundCache.put(key, res);
                if (should_enqueue_download) {
                    enqueue(key);
                }
            }
            return res;
        }
    }

    /**
     * Unlike the other getters, a hit can also trigger a download. It re-queues when
     * advertised_version is not -1 and differs from the cached version. handleStartInfo passes 0,
     * so a cached world with version 4 is fetched again, while loadAssets passes -1 to skip the
     * check.
     */
    public static Resource getWorld(String key, int advertised_version, boolean should_enqueue_download) {
        synchronized (worldCache) {
            Resource res = (Resource) worldCache.get(key);
            if (res == null) {
                res = new Resource(key);
                worldCache.put(key, res);
                if (should_enqueue_download) {
                    enqueue(key);
                }
            } else if (advertised_version != -1 && advertised_version != res.getVersion()) {
                enqueue(key);
            }
            return res;
        }
    }

    /**
     * A stored copy is decoded straight into the new entry; otherwise the key is queued when asked
     * to.
     */
    public static ImageRef getImageEntry(String key, boolean should_enqueue_download) {
        synchronized (imageCache) {
            ImageRef entry = (ImageRef) imageCache.get(key);
            if (entry == null) {
                entry = new ImageRef(key);
                imageCache.put(key, entry);
                if (AssetStore.findEntry(key) != null) {
                    entry.decode(AssetStore.cache.data, false);
                } else if (should_enqueue_download) {
                    enqueue(key);
                }
            }
            return entry;
        }
    }

    /**
     * Unlike getImageEntry, this skips AssetStore and the queue and sends an image request (type
     * 3) at once.
     */
    public static ImageRef getOrCreateImage(String key, boolean fetch_now) {
        synchronized (imageCache) {
            ImageRef entry = (ImageRef) imageCache.get(key);
            if (entry == null) {
                entry = new ImageRef(key);
                imageCache.put(key, entry);
                if (fetch_now) {
                    requestImage(key);
                }
            }
            return entry;
        }
    }

    /**
     * Throttled polling loop: it never exits and sleeps 25 ms between passes.
     */
    public final void run() {
        int ticks_in_window = 0;
        while (true) {
            lastTickTime = System.currentTimeMillis();
            if (lastTickTime - windowStart >= 1000L) {
                ticks_in_window = 0;
                windowStart = lastTickTime;
            }
            // With pollPeriod 100 and 3 ticks done in this window, the next tick waits until at
            // least 300 ms of the window have passed.
            if (ticks_in_window * pollPeriod > lastTickTime - windowStart) {
                GameThread.sleepFor(25);
                yield();
                continue;
            }
            try {
                processIncoming();
                ticks_in_window++;
            } catch (Exception e) {
                e.printStackTrace();
            }
            GameThread.sleepFor(25);
            yield();
        }
    }

    public static void setSessionId(String sid) {
        // An empty id keeps the previous session. A null id throws, because length() is called on
        // it.
        if (sid.length() == 0) {
            return;
        }
        sessionId = sid;
    }

    /**
     * Returns -1 when called within 10 seconds of the last pass; otherwise returns how many unused
     * ImageRefs were released and removed.
     */
    public static int cleanImages() {
        if (System.currentTimeMillis() - lastCleanTime < 10000L) {
            return -1;
        }
        lastCleanTime = System.currentTimeMillis();
        int dropped = 0;
        Enumeration e = imageCache.elements();
        // Stale entries are collected first and removed afterwards, so the table is not changed
        // while it is being enumerated.
        Vector stale = new Vector();
        while (e.hasMoreElements()) {
            Object obj;
            if ((obj = e.nextElement()) instanceof ImageRef && ((ImageRef) obj).unused) {
                stale.addElement(obj);
                dropped++;
            }
        }
        for (int i = 0; i < stale.size(); i++) {
            ((ImageRef) stale.elementAt(i)).release();
            imageCache.remove(((ImageRef) stale.elementAt(i)).getKey());
        }
        stale.removeAllElements();
        return dropped;
    }

    /**
     * An empty list gets a new batch node as its head; otherwise the key joins the list through
     * appendEntry. It then tries to send at once.
     */
    public static void enqueue(String identifier) {
        synchronized (queueLock) {
            if (queueHead == null) {
                queueHead = new QueueNode();
                queueHead.setTextBatch(identifier);
                queueTail = queueHead;
            } else {
                appendEntry(identifier, 1);
            }
        }
        flushQueue();
    }

    /**
     * Type 100 always adds a plain text node. Type 1 adds the key to the last node's batch unless
     * that node is sealed. Any other type starts a new node, typed for 2 and 11 and a batch
     * otherwise. enqueue passes only type 1.
     */
    private static void appendEntry(String identifier, int type) {
        if (type == 100) {
            QueueNode created = new QueueNode();
            created.setText(identifier);
            queueTail.next = created;
            queueTail = created;
            return;
        }
        QueueNode tail = queueHead;
        while (tail.next != null) {
            tail = tail.next;
        }
        if (type != 1 || tail.isSealed()) {
            QueueNode nxt = new QueueNode();
            if (type == 2 || type == 11) {
                nxt.setText(identifier, type);
            } else {
                nxt.setTextBatch(identifier);
            }
            queueTail.next = nxt;
            queueTail = nxt;
            return;
        }
        tail.appendText(identifier);
    }

    // Request id = sequence * 100 + packet type.
    private static int registerName(String name, int packet_flag) {
        synchronized (queueLock) {
            pendingRequests++;
        }
        int rid = requestSeq++ * 100 + packet_flag;
        requestNames.put("" + rid, name);
        return rid;
    }

    /**
     * Types 2 and 11 go to the API address with the session and client parameters. Type 1 goes to
     * the page address. Any other type, such as 3, keeps the path unchanged. Every result ends
     * with the version parameter.
     */
    public static String buildUrl(String path, int type) {
        if (type == 2 || type == 11) {
            path = new StringBuffer().append(GameConfig.apiUrl).append("?sid=").append(sessionId).append("&")
                    .append(path).append("&d=1&client=java&bv=3&lng=").append(GameThread.locale).append("&w=").append(Dialog.width)
                    .toString();
            // Without a session, a known user id is sent instead.
            if ((sessionId == null || sessionId.length() == 0) && GameManager.settings.userId > 0) {
                path = new StringBuffer().append(path).append("&userid=").append(GameManager.settings.userId).toString();
            }
            // With no user id yet, device, project, screen size, referrer and font-height details
            // are added.
            if (GameManager.settings.userId <= 0) {
                String with_device = new StringBuffer().append(path).append("&Device=").toString();
                String with_app;
                if (MainCanvas.pointerEvents) {
                    with_app = new StringBuffer().append(with_device).append(GameThread.touchAppName).toString();
                } else {
                    with_app = new StringBuffer().append(with_device).append(GameThread.appName).toString();
                }
                String with_size = new StringBuffer().append(with_app).append("&ProjectName=").append(GameConfig.projectName)
                        .append("&w=").append(CMidlet.Canvas.getWidth()).append("&h=").append(CMidlet.Canvas.getHeight()).toString();
                String with_ref = new StringBuffer().append(with_size).append("&ref=").append(GameConfig.getReferrer()).append("&par=")
                        .append(GameConfig.getParams()).toString();
                path = new StringBuffer().append(with_ref).append("&fontH=").append(ChatManager.font.getHeight()).toString();
            }
        }
        if (type == 1) {
            path = new StringBuffer().append(GameConfig.pageUrl).append("?").append(path).append("&lng=").append(GameThread.locale)
                    .toString();
        }
        return new StringBuffer().append(path).append("&ver=").append(GameThread.version).toString();
    }

    /**
     * Over channel 2 the packet is type 100, then the registered request id and the URL. When
     * content is given, the action name, its length and its bytes follow. Without a connection it
     * falls back to an HTTP request.
     */
    public static void sendBytes(String url, byte[] content, String action, int tag) {
        Connection conn = NetworkSender.getConnection(2);
        if (conn != null) {
            DataReader packet = new DataReader();
            // Large bodies get a buffer sized to fit; 1000 bytes of content allocates 1200.
            if (content != null && content.length > 400) {
                packet.allocate(content.length + 200);
            } else {
                packet.beginPacket();
            }
            packet.writeInt(100);
            packet.writeInt(registerName(url, tag));
            packet.writeString(url);
            if (content != null) {
                packet.writeString(action);
                packet.writeInt(content.length);
                packet.writeBytes(content, 0, content.length);
            }
            packet.endPacket();
            NetworkSender.send((byte) 2, packet);
        } else {
            download(url, tag, action, content);
        }
    }

    /**
     * Without a channel-2 connection a request goes over HTTP: a GET, or with content a multipart
     * POST of one field named action.
     */
    private static void download(String path, int kind, String action, byte[] content) {
        Downloader request = new Downloader();
        request.kind = kind;
        request.key = path;
        request.path = buildUrl(path, kind);
        if (content != null) {
            // The boundary comes from the clock; it splits the form part from the rest of the
            // body.
            request.boundary = "b" + System.currentTimeMillis();
            byte[] head = ("--" + request.boundary + "\r\nContent-Disposition: form-data; name=\"" + action + "\"\r\n\r\n").getBytes();
            byte[] tail = ("\r\n--" + request.boundary + "--\r\n").getBytes();
            // The body is the part header, then the raw content, then the closing boundary, copied
            // back to back.
            request.postData = new byte[head.length + content.length + tail.length];
            System.arraycopy(head, 0, request.postData, 0, head.length);
            System.arraycopy(content, 0, request.postData, head.length, content.length);
            System.arraycopy(tail, 0, request.postData, head.length + content.length, tail.length);
        }
        // Queued for the Downloader, which is asked to start its next transfer.
        Downloader.queue.addElement(request);
        Downloader.startNext();
    }

    /**
     * Sent only while the connection has no key. The reply with packet id 9 in dispatchMessage
     * sets the key, after which this is skipped and flushQueue may send.
     */
    public static void sendHandshake(Connection conn) {
        if (conn.key != null) {
            return;
        }
        DataReader p = new DataReader();
        p.allocate(300);
        // Packet 11 carries, in this order, the app name (the touch variant when pointer events
        // are on), version, locale, platform property and project name.
        p.writeInt(11);
        if (MainCanvas.pointerEvents) {
            p.writeString(GameThread.touchAppName);
        } else {
            p.writeString(GameThread.appName);
        }
        p.writeString(GameThread.version);
        p.writeString(GameThread.locale);
        p.writeString(System.getProperty("microedition.platform"));
        p.writeString(GameConfig.projectName);
        p.endPacket();
        conn.send(p);
    }

    // Percent-encodes every character outside the allowed set: each of its UTF-8 bytes as % and two
    // hex digits.
    public static String urlEncode(String str) {
        String result = "";
        char c = '\uffff';
        // Logs every address that passes through the encoder.
        System.out.println(new StringBuffer().append(" LOAD PAGE ").append(str).toString());
        for (int k = 0; k < str.length(); k++) {
            c = str.charAt(k);
            if (c < 'a' || c > 'z') {
                if (c < 'A' || c > 'Z') {
                    if (c < '0' || c > '9') {
                        if (c == '=' || c == '_' || c == '&' || c == '?' || c == '/' || c == ':' || c == ';' || c == '.' || c == '-'
                                || c == '+' || c == '!' || c == '*') {
                            // allowed as is
                        } else {
                            int cx = c;
                            // UTF-8 bytes of the char: one byte below 0x80, two below 0x800,
                            // otherwise three. For example, a space gives %20 and 'é' (0xE9) gives
                            // bytes 0xC3 0xA9, that is %C3%A9.
                            int[] bytes = cx < 0x80 ? new int[] { cx } : cx < 0x800 ? new int[] { 0xC0 | cx >> 6, 0x80 | cx & 63 }
                                    : new int[] { 0xE0 | cx >> 12, 0x80 | cx >> 6 & 63, 0x80 | cx & 63 };
                            for (int b = 0; b < bytes.length; b++) {
                                result = result + '%' + hexDigits.charAt(bytes[b] >> 4) + hexDigits.charAt(bytes[b] & 15);
                            }
                            continue;
                        }
                    }
                }
            }
            result += c;
        }
        return result;
    }

    /**
     * Pages are encoded and then sent as type 2 requests.
     */
    public static void requestPage(String request_url) {
        request_url = urlEncode(request_url);
        sendRequest(request_url, 2);
    }

    /**
     * Image requests are type 3 and bypass the queue.
     */
    private static void requestImage(String image_id) {
        sendRequest(image_id, 3);
    }

    /**
     * Only the connection path registers the request, and so raises pendingRequests. The HTTP path
     * goes through download with no body.
     */
    private static void sendRequest(String url, int packet_flag) {
        Connection conn = NetworkSender.getConnection(2);
        if (conn != null) {
            DataReader packet = new DataReader();
            packet.beginPacket();
            packet.writeInt(100);
            int req_id = registerName(url, packet_flag);
            packet.writeInt(req_id);
            packet.mode = 2;
            packet.writeString(url);
            packet.endPacket();
            NetworkSender.sendFirst((byte) 2, packet);
        } else {
            download(url, packet_flag, null, null);
        }
    }

    /**
     * Each reply lowers pendingRequests, reads its request id and body length, and then acts on
     * the type in the id's last two digits. Type 2 shows a notice and 11 a message. Type 1 is an
     * asset bundle, and the queue is flushed before it is loaded. Type 4 is start info and 3 is
     * raw image bytes; any other type is ignored.
     */
    private static void handleMessage(DataReader msg) {
        int total;
        int req_id;
        int packet_flag;
        String body;
        GameThread.tickCount++;
        synchronized (queueLock) {
            pendingRequests--;
        }
        req_id = msg.readInt();
        packet_flag = req_id % 100;
        total = msg.readInt();
        if (packet_flag == 2) {
            body = msg.readChars(total);
            PopupManager.showNotice(body);
            return;
        }
        if (packet_flag == 11) {
            body = msg.readChars(total);
            PopupManager.showMessage(body);
            return;
        }
        if (packet_flag == 1) {
            flushQueue();
            loadAssets(msg);
            return;
        }
        if (packet_flag == 4) {
            body = msg.readChars(total);
            handleStartInfo(body);
            return;
        }
        if (packet_flag != 3) {
            return;
        }
        Image decoded = null;
        byte[] raw = new byte[total];
        for (int j = 0; j < total; j++) {
            raw[j] = msg.readByte();
        }
        try {
            decoded = Image.createImage(raw, 0, total);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
        }
        if (decoded != null) {
            // The request id maps back to the requested name. If that entry is no longer cached,
            // getImageEntry recreates it, and may queue it, before the image is attached.
            String res_name = (String) requestNames.get("" + req_id);
            ImageRef img = getImageEntry(res_name, true);
            if (img != null) {
                img.setImage(decoded);
            }
        }
    }

    /**
     * Nothing plays when sound is off. A sound not yet cached is queued instead of played, and
     * clips over 10000 bytes use player mode 1.
     */
    public static void playSound(int sound_id) {
        if (GameManager.settings.soundEnabled) {
            Object res = soundCache.get("snd_" + sound_id);
            if (res == null) {
                enqueue("snd_" + sound_id);
            } else {
                int player_mode = 0;
                Resource sound_res = (Resource) res;
                if (sound_res.getData().length > 10000) {
                    player_mode = 1;
                }
                SoundPlayer player = new SoundPlayer(sound_res.getData(), player_mode);
                player.play();
            }
        }
    }

    /**
     * Handles at most 10 replies per call, or 100 while the status-wait flag is set. It polls
     * again only while budget remains, so no message is taken and then left unhandled when the
     * budget runs out.
     */
    private void processIncoming() {
        tickCount++;
        if (GameThread.worker != null) {
            DataReader msg = NetworkSender.poll((byte) 2);
            int budget = 10;
            if (GameManager.hasFlag(GameManager.flagStatusWait) != 0) {
                budget = 100;
            }
            while (msg != null && budget > 0) {
                dispatchMessage(msg);
                budget--;
                if (budget > 0) {
                    msg = NetworkSender.poll((byte) 2);
                }
                yield();
            }
        }
        flushQueue();
    }

    /**
     * Sends nothing when there is no channel-2 connection and the sender is not offline, or when
     * the connection has no handshake key yet. Otherwise it sends the sealed head node only if
     * nothing is pending and the Downloader has a base URL. At most one node goes out per call.
     */
    private static void flushQueue() {
        if (NetworkSender.getConnection(2) == null && !NetworkSender.offline) {
            return;
        }
        if (NetworkSender.getConnection(2) != null && NetworkSender.getConnection(2).key == null) {
            return;
        }
        synchronized (queueLock) {
            if (queueHead != null && pendingRequests == 0) {
                if (Downloader.baseUrl == null) {
                    return;
                }
                if (queueHead.isSealed()) {
                    sendRequest(queueHead.text, queueHead.type);
                    queueHead = queueHead.next;
                }
            }
        }
    }

    public static boolean isQueueEmpty() {
        if (queueHead == null) {
            return true;
        }
        return false;
    }

    /**
     * Each line is "command:param"; lines without a colon, or starting with one, are skipped. For
     * example, "LayerMove:sky,1,2,3" makes sure scene "sky" exists and sets the tile offset to 1,
     * 2 and 3.
     */
    public static void handleStartInfo(String info) {
        GameManager.requestRedraw();
        NetworkSender.reset(2);
        System.out.println(new StringBuffer().append("Start info = ").append(info).toString());
        String[] lines = GameConfig.split(info, "\n");
        int len = lines.length;
        for (int i = 0; i < len; i++) {
            int pos = lines[i].indexOf(":");
            if (pos > 0) {
                String command = "";
                String param = "";
                command = lines[i].substring(0, pos);
                param = lines[i].substring(lines[i].indexOf(":") + 1);
                if (command.equals("world")) {
                    String[] parts = GameConfig.split(param, ",");
                    // For a world line, parts[0] names the scene and parts[1] is the world id
                    // whose cached objects are loaded, which may queue the world's download.
                    WorldView world = GameManager.getOrCreateScene(parts[0], true);
                    world.applyOffsets(parts);
                    world.worldId = GameConfig.parseInt(parts[1]);
                    Resource world_res = getWorld("world_" + world.worldId, 0, true);
                    if (world_res != null) {
                        world.loadObjects(world_res.getData());
                    }
                    continue;
                }
                if (command.equals("objectLoadingAnimation")) {
                    GameManager.loadingAnimationKind = GameConfig.parseInt(param);
                    GameManager.overlayObject = GameManager.createObject(GameManager.getScene("loading_bar"), 1,
                            GameManager.loadingAnimationKind, 0, 0, 0);
                    continue;
                }
                if (command.equals("LayerMove")) {
                    String[] parts = GameConfig.split(param, ",");
                    GameManager.getOrCreateScene(parts[0], true);
                    WorldView.setTileOffset(GameConfig.parseInt(parts[1]), GameConfig.parseInt(parts[2]), GameConfig.parseInt(parts[3]));
                }
            }
        }
        // After all lines are read, the worker is released, the main-check flag is set and the
        // main menu is enabled.
        GameConfig.recycle(lines);
        GameThread.worker.release();
        GameManager.setFlag(GameManager.flagMainCheck);
        GameManager.getScene("mainmenu").enabled = true;
    }

    /**
     * Until the pending connection has a key, the first int is a packet id. Id 11 reports the
     * second string as an error, and id 9 supplies the key, one int per byte. Any other id falls
     * through, and the next int is read as the message id. Once the key exists, the packet is
     * rewound in mode 2 first. Message 101 goes to handleMessage and 18 to the ack handler.
     */
    private static void dispatchMessage(DataReader p) {
        String s;
        if (NetworkSender.pending.key == null) {
            int packet_id = p.readInt();
            if (packet_id == 11) {
                p.readString();
                s = p.readString();
                GameThread.reportError(s);
                return;
            }
            if (packet_id == 9) {
                int len = p.readInt();
                byte[] b = new byte[len];
                for (int i = 0; i < len; i++) {
                    b[i] = (byte) p.readInt();
                }
                NetworkSender.pending.key = b;
                return;
            }
        } else {
            p.mode = 2;
            p.rewind();
        }
        int id = p.readInt();
        if (id == 101) {
            handleMessage(p);
            return;
        }
        if (id == 18) {
            if (GameConfig.debug) {
                System.out.println("GET PING IN TRUBA");
            }
            GameManager.handleAckPacket(p);
        }
    }

    /**
     * Drops objects untouched for more than 20 seconds. Dirty ones are kept so that unsaved data
     * is not lost, and keys are collected before removal.
     */
    public static void removeStaleObjects() {
        Enumeration e;
        Resource obj;
        Vector stale = new Vector();
        e = objectCache.elements();
        while (e.hasMoreElements()) {
            obj = (Resource) e.nextElement();
            if (obj.dirty) {
                continue;
            }
            if (obj.lastAccess + 20000L < System.currentTimeMillis()) {
                stale.addElement(obj.getKey());
            }
        }
        for (int i = 0; i < stale.size(); i++) {
            objectCache.remove(stale.elementAt(i));
        }
        stale.removeAllElements();
    }

    /**
     * The need_flush_object case is throttled to one run per 10 seconds. Each cache gets a budget
     * of 500 saves plus what the previous cache left: if 120 images are saved, objects may use
     * 880. With need_to_wait, it waits for a repaint after every 50 or so saves. The store is
     * flushed only if the view budget was not used up.
     */
    public static void saveAll(boolean need_to_wait, boolean need_flush_object) {
        if (need_flush_object && System.currentTimeMillis() - lastSaveTime < 10000L) {
            return;
        }
        long begin = System.currentTimeMillis();
        System.out.println(new StringBuffer().append("Save all data start ").append(begin).toString());
        int save_counter = 500;
        int save_x = 0;
        Enumeration e = imageCache.elements();
        while (e.hasMoreElements() && save_counter > 0) {
            try {
                Object ref = e.nextElement();
                if (ref instanceof ImageRef) {
                    ImageRef rec = (ImageRef) ref;
                    if (rec.dirty) {
                        rec.save();
                        save_counter--;
                        save_x++;
                    }
                    if (save_x > 50 && need_to_wait) {
                        GameThread.waitForRepaint();
                        save_x = 0;
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        int save_obj = 500 + save_counter;
        e = objectCache.elements();
        while (e.hasMoreElements() && save_obj > 0) {
            try {
                Resource rec = (Resource) e.nextElement();
                if (rec.dirty) {
                    rec.save();
                    save_obj--;
                    save_x++;
                }
                if (save_x > 50 && need_to_wait) {
                    GameThread.waitForRepaint();
                    save_x = 0;
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        int save_view = 500 + save_obj;
        e = viewCache.elements();
        while (e.hasMoreElements() && save_view > 0) {
            try {
                Resource res = (Resource) e.nextElement();
                if (res.dirty) {
                    res.save();
                    save_view--;
                    save_x++;
                }
                if (save_x > 50 && need_to_wait) {
                    GameThread.waitForRepaint();
                    save_x = 0;
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        if (save_view > 0) {
            AssetStore.flush();
        }
        lastSaveTime = System.currentTimeMillis();
        System.out.println(new StringBuffer().append("total time save = ").append(lastSaveTime - begin).toString());
    }

    /**
     * The packet holds a record count, then for each record its type, id, size and bytes. Next
     * comes one extra int, which is the priority for images (1) and the version for objects (2),
     * views (3) and worlds (7); sounds (4) have none. A trailing list of image ids, each followed
     * by an unused int, is then fetched. An exception stops both the records and that list.
     */
    public static void loadAssets(DataReader p) {
        int count = p.readInt();
        try {
            for (int i = 0; i < count; i++) {
                yield();
                int type = p.readInt();
                int id = p.readInt();
                int size = p.readInt();
                byte[] buffer = new byte[size];
                p.readFully(buffer, 0, size);
                if (type == 1) {
                    int priority = p.readInt();
                    ImageRef res = getImageEntry(new StringBuffer().append("img_").append(id).toString(), false);
                    res.priority = priority;
                    if (!res.decode(buffer, true)) {
                        System.out.println(new StringBuffer().append("ERROR load img = ").append(id).toString());
                    } else {
                        totalBytes += buffer.length;
                        imageCount++;
                        totalPixels += res.image.getWidth() * res.image.getHeight();
                        // Outside status-wait the entry is only marked dirty, so saveAll writes it
                        // later; during status-wait it is saved at once.
                        if (GameManager.hasFlag(GameManager.flagStatusWait) == 0) {
                            res.dirty = true;
                        } else {
                            res.save();
                        }
                    }
                    // Images over 10000 bytes trigger a garbage collection.
                    if (buffer.length > 10000) {
                        System.gc();
                    }
                    continue;
                }
                if (type == 2) {
                    int version = p.readInt();
                    Resource res = getObject(new StringBuffer().append("obj_").append(id).toString(), false, 0);
                    res.setData(buffer);
                    res.setVersion(version);
                    if (GameManager.hasFlag(GameManager.flagStatusWait) == 0) {
                        res.dirty = true;
                    } else {
                        res.save();
                    }
                    continue;
                }
                if (type == 3) {
                    int version = p.readInt();
                    Resource res = getView(new StringBuffer().append("view_").append(id).toString(), false);
                    res.setVersion(version);
                    res.setData(buffer);
                    if (GameManager.hasFlag(GameManager.flagStatusWait) == 0) {
                        res.dirty = true;
                    } else {
                        res.save();
                    }
                    continue;
                }
                if (type == 4) {
                    Resource res = getSound(new StringBuffer().append("snd_").append(id).toString(), false);
                    res.setData(buffer);
                    if (GameManager.hasFlag(GameManager.flagStatusWait) == 0) {
                        res.dirty = true;
                    } else {
                        res.save();
                    }
                    continue;
                }
                if (type == 7) {
                    WorldView world;
                    // A loaded scene with this id takes the objects at once. The world is then
                    // cached with its version and always saved immediately.
                    world = GameManager.findSceneById(id);
                    if (world != null) {
                        world.loadObjects(buffer);
                    }
                    int version = p.readInt();
                    Resource res = getWorld(new StringBuffer().append("world_").append(id).toString(), -1, false);
                    res.setData(buffer);
                    res.setVersion(version);
                    res.save();
                    if (ResourceManager.firstLoad) {
                        GameManager.requestRedraw();
                        ResourceManager.firstLoad = false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        int resource_count = p.readInt();
        if (resource_count > 0) {
            for (int i = 0; i < resource_count; i++) {
                int resource_id = p.readInt();
                p.readInt();
                getImageEntry(new StringBuffer().append("img_").append(resource_id).toString(), true);
            }
        }
    }

    /**
     * Returns the cached entry's image, which may still be null. On a miss it loads the bundled
     * "/img/<id>.png" and caches it under the number after the first four characters, so "img_12"
     * gives 12. A load failure returns null.
     */
    public static Image loadImage(String id) {
        if (imageCache == null) {
            return null;
        }
        if (id == null) {
            return null;
        }
        Object img_res = null;
        synchronized (imageCache) {
            img_res = imageCache.get(id);
        }
        int n = 0;
        try {
            Image image = null;
            if (img_res == null) {
                image = Image.createImage(new StringBuffer().append("/img/").append(id).append(".png").toString());
                if (image != null) {
                    n = GameConfig.parseInt(id.substring(4));
                    img_res = new ImageRef(n, image);
                    cacheObject(id, img_res);
                }
            }
        } catch (Exception e) {
        }
        if (img_res != null) {
            return ((ImageRef) img_res).image;
        }
        return null;
    }

    /**
     * Turns a missing class into NoClassDefFoundError, so callers need not handle the checked
     * exception.
     */
    private static Class classForName(String class_name) {
        Class var_class = null;
        try {
            var_class = Class.forName(class_name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return var_class;
    }

}
