/*
 * Wraps one MIDI player for /sound/<name>.mid that is realized, prefetched and set to loop without
 * end when built. start plays only when sound is on and the player is prefetched, stop acts only
 * on a started player, and after close both do nothing.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer {
	private Player player;

	public MusicPlayer(String name) {
		String resource = new StringBuffer().append("/sound/").append(name).append(".mid").toString();
		InputStream in = this.getClass().getResourceAsStream(resource);

		try {
			// If creation or preparation fails, the player is left null or not prefetched, so
			// start never plays it.
			player = Manager.createPlayer(in, "audio/midi");
			player.realize();
			player.prefetch();
			player.setLoopCount(-1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void stop() {		
		if ((player != null) && (player.getState() == Player.STARTED)) {
			try {
				player.stop();
			} catch (MediaException ex) {
				ex.printStackTrace();
			}
		}
	}

	public final void start() {
		if ((GameCanvas.currentCanvas.soundOn) && (player != null)
				&& (player.getState() == Player.PREFETCHED)) {
			try {
				player.start();
			} catch (MediaException ex) {
				ex.printStackTrace();
			}
		}
	}

	public final void close() {
		if (player == null) {
			return;
		}
		player.close();
		player = null;
	}
}
