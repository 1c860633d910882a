package com.game5u.action;

/**
 * 一个动作的播放状态：帧表、当前帧、每帧停留的帧数和已播放的次数.
 * 帧表每行 10 个 short：源 x、源 y、宽、高、绘制偏移 x、y，碰撞框偏移 x、y、宽、高.
 */
public final class ActionBody {
	final short[][] frames;
	int speed;
	int frame;
	int tick;
	int loops;
	boolean finished;

	ActionBody(short[][] frames, int speed) {
		this.frames = frames;
		this.speed = speed;
	}

	/** 当前帧的碰撞框，从高到低四个 16 位：x 偏移、y 偏移、宽、高. */
	public long packedBounds() {
		short[] f = frames[frame];
		// Each field is masked to 16 bits so a negative offset does not spill into higher fields,
		// e.g. x offset -2 becomes 0xfffe; cast each back to short to read it.
		return ((long) (f[6] & 0xffff) << 48) | ((long) (f[7] & 0xffff) << 32)
				| ((long) (f[8] & 0xffff) << 16) | (long) (f[9] & 0xffff);
	}

	/** 每帧停留的帧数. */
	public void setSpeed(int speed) {
		this.speed = speed;
	}
}
