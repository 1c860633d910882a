/*
 * Replaces the canvas's music with a new player after stopping the old one; stop ignores its name.
 */
package unnamed;

/** 脚本的音乐操作，用画布当前的 MusicPlayer. */
final class MediaControl {
	static void start(String name) {
		GameCanvas.currentCanvas.stopMusic();
		GameCanvas.currentCanvas.music = new MusicPlayer(name);
		GameCanvas.currentCanvas.music.start();
	}

	static void stop(String name) {
		GameCanvas.currentCanvas.stopMusic();
	}
}
