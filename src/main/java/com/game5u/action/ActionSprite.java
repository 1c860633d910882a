/*
 * Loads an animation file once per path and caches its image, frame tables and speeds in registry.
 * Every sprite built on that path gets its own ActionBody per action, so play position is per
 * sprite while the frame arrays are shared. setAction advances one action per call and draw shows
 * the frame it has reached. Switching to a different action restarts the new one from frame 0.
 */
package com.game5u.action;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.game5u.util.FileStore;

/**
 * 动画文件 (.bin)：UTF 图片路径；byte 动作数；每个动作 byte 帧数、byte 每帧停留的帧数，
 * 然后每帧 10 个 short（见 ActionBody）。读过的文件按路径存在 registry 中.
 */
public final class ActionSprite {
	/**
	 * Keyed by the full path ending in ".bin"; each value is {Image, short[action][frame][10],
	 * byte[action] speeds}.
	 */
	public static Hashtable registry = new Hashtable();
	public String entry;
	private Image image;
	private ActionBody[] actions;
	private int current = -1;

	public ActionSprite(String path) {
		if (!path.endsWith(".bin")) {
			path = path + ".bin";
		}
		entry = path;
		Object[] data = (Object[]) registry.get(path);
		if (data == null) {
			data = load(path);
			registry.put(path, data);
		}
		image = (Image) data[0];
		short[][][] frames = (short[][][]) data[1];
		byte[] speeds = (byte[]) data[2];
		actions = new ActionBody[frames.length];
		for (int i = 0; i < actions.length; i++) {
			actions[i] = new ActionBody(frames[i], speeds[i]);
		}
	}

	/**
	 * Any failure while reading, including a missing resource, becomes a RuntimeException whose
	 * message is only the path.
	 */
	private static Object[] load(String path) {
		try {
			DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream(path));
			Image image = FileStore.loadImage(dis.readUTF());
			short[][][] frames = new short[dis.readByte()][][];
			byte[] speeds = new byte[frames.length];
			for (int i = 0; i < frames.length; i++) {
				frames[i] = new short[dis.readByte()][10];
				speeds[i] = dis.readByte();
				for (int j = 0; j < frames[i].length; j++) {
					for (int k = 0; k < 10; k++) {
						frames[i][j][k] = dis.readShort();
					}
				}
			}
			dis.close();
			return new Object[] { image, frames, speeds };
		} catch (Exception ex) {
			throw new RuntimeException(path);
		}
	}

	/** 在 (x, y) 画出动作 action 的当前帧. */
	public void draw(int action, Graphics g, int x, int y) {
		ActionBody a = actions[action];
		short[] f = a.frames[a.frame];
		FileStore.drawTile(g, image, x + f[4], y + f[5], f[0], f[1], f[2], f[3], 0);
	}

	/**
	 * 动作 action 前进一帧；换了动作时从头播放。loops 为 -1 时一直循环，否则播放 loops 遍后停在最后一帧.
	 */
	public void setAction(int action, int loops) {
		ActionBody a = actions[action];
		if (action != current) {
			current = action;
			a.frame = 0;
			a.tick = 0;
			a.loops = 0;
			a.finished = false;
		}
		// Example with speed 3, four frames and loops 2: the frame moves on every third call, the
		// first wrap sets loops to 1 and goes back to frame 0, and the second sets it to 2, marks
		// the action finished and holds frame 3. A speed of 0 or 1 advances on every call.
		if (a.finished || ++a.tick < a.speed) {
			return;
		}
		a.tick = 0;
		if (++a.frame >= a.frames.length) {
			if (loops != -1 && ++a.loops >= loops) {
				a.finished = true;
				a.frame = a.frames.length - 1;
			} else {
				a.frame = 0;
			}
		}
	}

	public boolean isFinished(int action) {
		return actions[action].finished;
	}

	public ActionBody getBody(int action) {
		return actions[action];
	}
}
