/*
 * Pairs an origin Point with a Size; both stay null until set, and nothing is checked.
 */
package com.evvivo.common.tracking;

@Deprecated
public class Rectangle {
	private Point origin;
	private Size size;

	public Point getOrigin() {
		return origin;
	}

	public Size getSize() {
		return size;
	}

	public void setOrigin(Point origin) {
		this.origin = origin;
	}

	public void setSize(Size size) {
		this.size = size;
	}
}
