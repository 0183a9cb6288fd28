package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays a sound asset once through MMAPI. Mode 1 (a large sound) is prepared and started on a
 * thread of its own so the caller does not wait for it. A new sound stops the one still playing.
 */
public final class SoundPlayer implements Runnable, PlayerListener {

    private static Player current;
    private final byte[] data;
    private final int mode;

    public SoundPlayer(byte[] data, int mode) {
        this.data = data;
        this.mode = mode;
    }

    public void play() {
        if (mode == 1) {
            new Thread(this).start();
        } else {
            run();
        }
    }

    public void run() {
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), contentType(data));
            synchronized (SoundPlayer.class) {
                if (current != null) {
                    current.close();
                }
                current = player;
            }
            player.addPlayerListener(this);
            player.realize();
            player.prefetch();
            player.start();
        } catch (Throwable e) {
            // no audio device or a format the host cannot play: stay silent
            GameConfig.log("sound: " + e);
        }
    }

    /** The content type that the data's header names; MIDI when none matches. */
    static String contentType(byte[] d) {
        if (d.length > 3 && d[0] == 'R' && d[1] == 'I' && d[2] == 'F' && d[3] == 'F') {
            return "audio/x-wav";
        }
        if (d.length > 3 && d[0] == '.' && d[1] == 's' && d[2] == 'n' && d[3] == 'd') {
            return "audio/basic";
        }
        if (d.length > 2 && (d[0] == 'I' && d[1] == 'D' && d[2] == '3' || (d[0] & 0xff) == 0xff && (d[1] & 0xe0) == 0xe0)) {
            return "audio/mpeg";
        }
        return "audio/midi";
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        if (event == END_OF_MEDIA || event == ERROR) {
            player.close();
        }
    }
}
