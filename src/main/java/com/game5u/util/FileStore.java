/*
 * Static helpers shared by the game for loading images, reading strings, wrapping text, keeping
 * one byte record per store, clipped tile and shadowed text drawing, random numbers and rectangle
 * overlap. The only shared state is one Random.
 */
package com.game5u.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** 资源、存档和绘制的公用函数. */
public final class FileStore {
	private static final Random random = new Random();

	/** 读取图片，缺少扩展名时补上 ".png"；读取失败返回 null. */
	public static Image loadImage(String path) {
		if (path.indexOf('.') == -1) {
			path = path + ".png";
		}
		try {
			return Image.createImage(path);
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/** 读取表格和脚本中的一个字符串. */
	public static String readString(DataInputStream dis) throws IOException {
		return dis.readUTF();
	}

	/** 按像素宽度折行，'|' 强制换行. */
	public static String[] wrapText(Font font, String text, int width) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		// A line breaks before the character that would push it past width, but a line always
		// takes at least one character, so a glyph wider than width stands alone. For example
		// "ab|c" gives {"ab", "c"}, and an empty text or a trailing '|' gives an empty last line.
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '|') {
				lines.addElement(line.toString());
				line.setLength(0);
				continue;
			}
			if (line.length() > 0 && font.stringWidth(line.toString()) + font.charWidth(c) > width) {
				lines.addElement(line.toString());
				line.setLength(0);
			}
			line.append(c);
		}
		lines.addElement(line.toString());
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * 每个名称一个记录仓库，只用第 1 条记录。read 为 true 时返回记录内容，没有时返回 null；
	 * 否则写入 data 并返回它.
	 */
	public static byte[] transfer(boolean read, byte[] data, String name) {
		RecordStore rs = null;
		try {
			// Reads pass false for createIfNecessary, so a missing store throws and the method
			// returns null rather than creating one; a failed write also returns null.
			rs = RecordStore.openRecordStore(name, !read);
			if (read) {
				return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
			}
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
			return data;
		} catch (Exception ex) {
			return null;
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception ex) {
				}
			}
		}
	}

	/** 以 transform 画出图片的一块区域，左上角在 (x, y)；裁剪区用后复原. */
	public static void drawTile(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height,
			int transform) {
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		// 变换 4-7 旋转 90 度，宽高互换
		if (transform < 4) {
			g.setClip(x, y, width, height);
		} else {
			g.setClip(x, y, height, width);
		}
		g.drawRegion(image, srcX, srcY, width, height, transform, x, y, 0);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/** 先用 shadow 色在右下偏 1 像素处画一次，再用 color 画文字. */
	public static void drawText(Graphics g, String text, int x, int y, int anchor, int shadow, int color) {
		// The clip is set to the 240 by 320 area at the origin so a clip left by an earlier draw
		// cannot cut the text; the old clip is not restored.
		g.setClip(0, 0, 240, 320);
		g.setColor(shadow);
		g.drawString(text, x + 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/** [min, max] 内的随机整数，两端都包含. */
	public static int randomInt(int min, int max) {
		// The unsigned shift makes the value non-negative before the modulo, so for min 1 and max
		// 6 the result is 1 plus a remainder in 0..5.
		return min + (random.nextInt() >>> 1) % (max - min + 1);
	}

	/** 两个矩形 (x, y, 宽, 高) 是否重叠. */
	public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Edges are exclusive: a rectangle at x 0 with width 10 and one at x 10 only touch and do
		// not overlap.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	/** 脚本文字中 '-' 代表空格. */
	public static String prepareText(String text) {
		return text.replace('-', ' ');
	}
}
