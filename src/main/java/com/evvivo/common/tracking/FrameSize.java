/*
 * A mutable width and height pair, each 0 until its setter is called.
 */
package com.evvivo.common.tracking;

@Deprecated
public class FrameSize {
	private int width;
	private int height;

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
