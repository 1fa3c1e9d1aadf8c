/*
 * A mutable integer x and y pair, each 0 until set.
 */
package com.evvivo.common.tracking;

@Deprecated
public class Point {
	private int x;
	private int y;

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}
}
