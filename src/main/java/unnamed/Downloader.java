/*
 * Runs queued HTTP requests one at a time on a worker thread and sends each response, by kind, to
 * asset loading, popups, image entries or start info. Callers add Downloader objects to the static
 * queue and call startNext. The busy flag, guarded by the queue lock, stops a second worker from
 * starting until the current one finishes. A successful response updates the byte and count
 * totals, clears busy, is handled, and then starts the next queued item; a failed one only clears
 * busy.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class Downloader extends Thread {

    /**
     * Chooses both how run builds the URL and which branch of handleData processes the response
     * (1, 2, 3, 4 or 11).
     */
    public int kind;
    public String path;
    public String prefix;
    public String key;
    /**
     * When non-null, the request is sent as a multipart POST using boundary; otherwise a GET is
     * made.
     */
    public byte[] postData;
    private Thread worker;
    public byte[] data;
    public String boundary;

    public static Vector queue = new Vector();
    public static boolean busy = false;
    public static String baseUrl = "";
    public static int loadedBytes = 0;
    public static int loadedCount = 0;
    public static int receivedBytes = 0;
    public static int receivedCount = 0;

    /**
     * Takes the head of the queue and starts it on a new thread; does nothing while a download is
     * running or the queue is empty.
     */
    public static void startNext() {
        synchronized (Downloader.queue) {
            if (Downloader.busy || Downloader.queue.size() <= 0) {
                return;
            }
            final Downloader dl = (Downloader) Downloader.queue.elementAt(0);
            Downloader.queue.removeElementAt(0);
            Downloader.busy = true;
            // The Downloader itself is the Runnable, so run executes on this worker thread rather
            // than on dl started as its own Thread.
            dl.worker = new Thread(dl);
            dl.worker.start();
        }
    }

    public final void run() {
        String url = null;
        if (this.prefix != null) {
            if (this.kind == 3) {
                url = ResourceManager.urlEncode(this.path);
                if (!url.startsWith("http://")) {
                    url = "http://" + url;
                }
            } else {
                url = this.prefix + ResourceManager.urlEncode(this.path);
            }
        } else {
            url = ResourceManager.urlEncode(this.path);
            if (!url.startsWith(baseUrl)) {
                url = baseUrl + url;
            }
        }
        if (this.postData != null) {
            try {
                this.data = this.postRequest(url, this.postData);
            } catch (IOException ee) {
                ee.printStackTrace();
            }
        } else {
            try {
                this.data = this.httpGet(url);
            } catch (IOException ee2) {
                ee2.printStackTrace();
            }
        }
        // busy is cleared before handleData and startNext, so the next queued request can start as
        // soon as this one's data has been handled.
        if (this.data != null) {
            Downloader.loadedBytes += this.data.length;
            ++Downloader.loadedCount;
            synchronized (Downloader.queue) {
                Downloader.busy = false;
            }
            this.handleData(this.data);
            startNext();
        } else {
            // On failure busy is cleared but startNext is not called, so the queue advances only
            // when something else calls startNext.
            synchronized (Downloader.queue) {
                Downloader.busy = false;
            }
        }
        this.data = null;
    }

    /**
     * Sends body as multipart/form-data with Connection: close. Returns the response bytes on HTTP
     * 200 and null on any other status or exception; the finally block closes the streams and
     * connection.
     */
    private byte[] postRequest(final String url, final byte[] body) throws IOException {
        HttpConnection conn = null;
        InputStream stream = null;
        OutputStream ostream = null;
        byte[] response = null;
        try {
            conn = (HttpConnection) Connector.open(url);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + this.boundary);
            conn.setRequestProperty("Content-Length", String.valueOf(body.length));
            conn.setRequestProperty("Connection", "close");
            ostream = conn.openOutputStream();
            ostream.write(body);
            ostream.close();
            // ostream is nulled after closing so the finally block does not close it a second
            // time.
            ostream = null;
            if (conn.getResponseCode() != 200) {
                return null;
            }
            // getLength gives -1 when the server sends no length; the stream is then read byte by
            // byte to its end.
            final int size = (int) conn.getLength();
            stream = conn.openInputStream();
            if (size > 0) {
                response = readBody(stream, size, 1024);
            } else {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int c;
                while ((c = stream.read()) != -1) {
                    baos.write((byte) c);
                }
                baos.flush();
                response = baos.toByteArray();
            }
            return response;
        } catch (Exception ee) {
            ee.printStackTrace();
            return null;
        } finally {
            if (stream != null) {
                stream.close();
            }
            if (ostream != null){
				ostream.close();
			}
            if (conn != null){
				conn.close();
			}
        }
    }

    /**
     * The GET counterpart of postRequest, with the same null-on-failure rule; only the read buffer
     * sizes differ.
     */
    private byte[] httpGet(final String url) throws IOException {
        HttpConnection conn = null;
        InputStream stream = null;
        byte[] response = null;
        try {
            conn = (HttpConnection) Connector.open(url);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Connection", "keep-alive");
            if (conn.getResponseCode() != 200) {
                return null;
            }
            final int size = (int) conn.getLength();
            stream = conn.openInputStream();
			int idx, loaded;
            if (size > 0) {
                response = readBody(stream, size, 5120);
            } else {
                // When the length is unknown, bytes go into a buffer that grows by 10240 each time
                // it fills, then are copied into an exact-size array. For example, 25000 bytes
                // grow the buffer to 30720 and end in a 25000-byte result.
                loaded = 0;
                idx = 0;
                byte[] byteseq = new byte[10240];
                while ((idx = stream.read()) != -1) {
                    if (loaded == byteseq.length) {
                        final byte[] c = new byte[byteseq.length + 10240];
                        // loaded is reused as the copy counter; it ends equal to the old length,
                        // which is exactly where writing continues.
                        for (loaded = 0; loaded < byteseq.length; ++loaded) {
                            c[loaded] = byteseq[loaded];
                        }
                        byteseq = c;
                    }
                    byteseq[loaded++] = (byte) idx;
                }
                final byte[] trimmed = new byte[loaded];
                for (idx = 0; idx < loaded; ++idx) {
                    trimmed[idx] = byteseq[idx];
                }
                response = trimmed;
            }
            return response;
        } catch (Exception ee) {
            ee.printStackTrace();
            return null;
        } finally {
            if (stream != null) {
                stream.close();
            }
            if (conn != null){
				conn.close();
			}
        }
    }

    /**
     * Reads at most size bytes, in reads of up to chunk bytes, and stops early at end of stream,
     * so the result can be shorter than size. For example, size 3000 with chunk 1024 reads 1024,
     * 1024, then 952.
     */
    private static byte[] readBody(final InputStream stream, final int size, final int chunk) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.min(size, chunk));
        final byte[] buf = new byte[chunk];
        int loaded = 0;
        while (loaded < size) {
            final int rcv = stream.read(buf, 0, Math.min(size - loaded, chunk));
            if (rcv == -1) {
                break;
            }
            baos.write(buf, 0, rcv);
            loaded += rcv;
        }
        return baos.toByteArray();
    }

    /**
     * Kinds 2, 11 and 4 read the whole body as characters; kind 1 passes a reader to loadAssets;
     * kind 3 decodes an image and stores it under key. Any other kind only updates the counters.
     */
    private void handleData(final byte[] data) {
        Downloader.receivedBytes += data.length;
        ++Downloader.receivedCount;
        String str = null;
        DataReader dr;
		ImageRef ref;
		Image img;
		String server;
        if (this.kind == 1) {
            dr = new DataReader();
            dr.setData(data);
            ResourceManager.loadAssets(dr);
            dr.close();
        } else if (this.kind == 2) {
            dr = new DataReader();
            dr.setData(data);
            str = dr.readChars(data.length);
            PopupManager.showPopup(str);
        } else if (this.kind == 11) {
            dr = new DataReader();
            dr.setData(data);
            str = dr.readChars(data.length);
            PopupManager.showNotice(str);
        } else if (this.kind == 3) {
            img = null;
            try {
                img = Image.createImage(data, 0, data.length);
            } catch (Exception ee) {
                ee.printStackTrace();
            } catch (OutOfMemoryError ex) {
            }
            // If decoding throws or runs out of memory, img stays null and nothing is stored; an
            // image is also dropped when getImageEntry returns null.
            if (img != null && (ref = ResourceManager.getImageEntry(this.key, true)) != null) {
                ref.setImage(img);
            }
        } else if (this.kind == 4) {
            dr = new DataReader();
            dr.setData(data);
            server = dr.readChars(data.length);
            ResourceManager.handleStartInfo(server);
        }
    }
}
