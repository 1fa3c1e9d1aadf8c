/*
 * Holds raw frame bytes with their FrameSize, keeping the very objects passed in, with no copying
 * or checks.
 */
package com.evvivo.common.tracking;

@Deprecated
public class Frame {
	private byte[] data;
	private FrameSize size;
	
	public Frame(byte[] data, FrameSize size) {
		this.data = data;
		this.size = size;
	}

	public byte[] getData() {
		return data;
	}

	public FrameSize getSize() {
		return size;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setSize(FrameSize size) {
		this.size = size;
	}
}
