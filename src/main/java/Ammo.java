/*
 * Holds one media Player that plays an audio resource. load stops and releases any earlier player,
 * reads the resource bytes, creates a player whose content type comes from the file extension,
 * then realizes it, sets it to loop and prefetches it. start, stop, setLoopCount and setVolume act
 * on it only while one exists. release frees the player and ends with a garbage collection and a
 * short pause.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Ammo {
    private Player player;
    private VolumeControl volumeControl;
    /**
     * Level handed to VolumeControl; setVolume casts its argument to a byte, so only values up to
     * 127 keep their value.
     */
    private byte volume = 100;

    public final void load(String name) {
        try {
            // A prior player is stopped and released first, so at most one player is held at a
            // time.
            if (this.player != null) {
                stop();
                release();
            }
            byte[] data;
            if (GameConfig.cacheMusic) {
                data = MathUtil.readFile(name, true);
            } else {
                data = MathUtil.readFile(name, true);
            }
            if (data == null) {
                return;
            }
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            // The extension is compared in lower case, so "A.MID" also maps to audio/midi.
            if (name.toLowerCase().endsWith(".mid")) {
                this.player = Manager.createPlayer(stream, "audio/midi");
            } else if (name.toLowerCase().endsWith(".wav")) {
                this.player = Manager.createPlayer(stream, "audio/x-wav");
            } else if (name.toLowerCase().endsWith(".amr")) {
                this.player = Manager.createPlayer(stream, "audio/amr");
            }
            this.player.realize();
            // A loop count of -1 makes playback repeat until it is stopped.
            this.player.setLoopCount(-1);
            this.player.prefetch();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (MediaException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setLoopCount(int count) {
        if (this.player != null) {
            this.player.setLoopCount(count);
        }
    }

    public final void setVolume(int level) {
        this.volume = (byte) level;
        if (this.player != null) {
            // The control is looked up again on every call, because load may have replaced the
            // player since the last call.
            this.volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
        }
        if (this.volumeControl != null) {
            this.volumeControl.setLevel(this.volume);
        }
    }

    public final void start() {
        if (this.player != null) {
            try {
                this.player.start();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }

    public final void stop() {
        if (this.player != null) {
            try {
                this.player.stop();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }

    public final void release() {
        if (this.player != null) {
            this.player.deallocate();
            if (!GameConfig.notUseMusicClose) {
                this.player.close();
            }
            this.player = null;
        }
        // Runs even when no player was held; an interrupted sleep is only printed.
        System.gc();
        try {
            Thread.sleep(20L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
