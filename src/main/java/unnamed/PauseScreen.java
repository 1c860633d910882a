/*
 * Game canvas variant that chooses background music by map id when a game starts. It draws a
 * six-button pause menu whose images are loaded when the menu opens and released when it closes,
 * and it draws the end screen from two images loaded on first use.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import com.game5u.util.FileStore;

public final class PauseScreen extends GameCanvas {
	Image pauseImage, pauseButtonImage, pauseButtonSelectedImage;

	public PauseScreen(MIDlet midlet) {
		startGame(0, midlet, 2);
	}

	public final void onGameStart() {
		// Map ids not listed leave music unchanged, so the previous track stays.
		switch (world.mapId) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 17:
			case 18:
			case 56:
			case 57:
			case 58:
				music = new MusicPlayer("city");
				break;
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 19:
			case 20:
			case 31:
			case 33:
			case 34:
			case 42:
			case 43:
				music = new MusicPlayer("wild");
				break;
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 32:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
				music = new MusicPlayer("maze");
		}
	}

	public final void drawPauseMenu(Graphics gc) {
		gc.drawImage(pauseImage, 0, 0, 0);
		for (int i = 0; i < 6; i++) {
			gc.setClip(98, 44 + i * 33, 43, 13);
			// Each button is a 13-pixel band of one strip: for i = 2 the clip starts at y 110 and
			// the strip is drawn at y 84, so its rows 26 to 38 show.
			gc.drawImage(pauseButtonImage, 98, 44 + i * 33 - i * 13, 0);
			if (tabCursor == i) {
				// The selected strip is drawn over the same clip for the button under tabCursor.
				gc.drawImage(pauseButtonSelectedImage, 98, 44 + i * 33 - i * 13, 0);
			}
		}	
	}

	public final void onPauseMenuClosed() {
		// Dropped here and reloaded in openPauseMenu, so the pause images stay in memory only while
		// needed.
		pauseImage = null;
		pauseButtonImage = null;
		pauseButtonSelectedImage = null;
		System.gc();
	}

	public final void openPauseMenu() {
		pauseImage = FileStore.loadImage("/other/pause.png"); //$NON-NLS-1$
		pauseButtonImage = FileStore.loadImage("/other/pause0.png"); //$NON-NLS-1$
		pauseButtonSelectedImage = FileStore.loadImage("/other/pause1.png"); //$NON-NLS-1$
		super.openPauseMenu();
	}

	public final void drawBlank(Graphics gc) { // 函数重写
		if (creditsImage == null) {
			creditsImage = FileStore.loadImage("/endb.png"); //$NON-NLS-1$
			slideImage = FileStore.loadImage("/gamend.png"); //$NON-NLS-1$
		}
		if (creditsImage != null) {
			gc.drawImage(creditsImage, 0, 0, 0);
		}
		// Anchor 17 is HCENTER plus TOP, so the slide image is centred at x 120 with its top at
		// slideY.
		gc.drawImage(slideImage, 120, this.slideY, 17);	
	}
}
