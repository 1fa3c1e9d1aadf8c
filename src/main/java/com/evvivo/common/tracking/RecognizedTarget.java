/*
 * Carries what is known about one recognized target: a name, three matrices as float arrays, an
 * integer distance and its rectangle in the camera frame.
 */
package com.evvivo.common.tracking;

import com.evvivo.common.annotations.internal.Exposed;

@Deprecated
@Exposed
public class RecognizedTarget {

	private String name;
	/**
	 * The three matrix arrays are stored as given, with no length check, and getters return that
	 * same array, so a caller's edits change this object.
	 */
	private float[] modelViewProjectionMatrix;
	private float[] projectionMatrix;
	private float[] viewMatrix;
	/**
	 * Stays 0 until setDistanceToTarget is called, since it has no initializer.
	 */
	private int distanceToTarget;
	/**
	 * Null until set; the Rectangle itself holds an origin and a size.
	 */
	private Rectangle targetPositionInCameraFrame;

	@Deprecated
	@Exposed
	public String getName() {
		return name;
	}

	@Deprecated
	@Exposed
	public float[] getModelViewProjectionMatrix() {
		return modelViewProjectionMatrix;
	}

	@Deprecated
	@Exposed
	public float[] getProjectionMatrix() {
		return projectionMatrix;
	}

	@Deprecated
	@Exposed
	public float[] getViewMatrix() {
		return viewMatrix;
	}

	@Deprecated
	@Exposed
	public int getDistanceToTarget() {
		return this.distanceToTarget;
	}

	@Deprecated
	@Exposed
	public Rectangle getTargetPositionInCameraFrame() {
		return targetPositionInCameraFrame;
	}

	@Deprecated
	@Exposed
	public void setName(String name) {
		this.name = name;
	}

	@Deprecated
	@Exposed
	public void setModelViewProjectionMatrix(float[] modelViewProjectionMatrix) {
        this.modelViewProjectionMatrix = modelViewProjectionMatrix;
	}

	@Deprecated
	@Exposed
	public void setProjectionMatrix(float[] projectionMatrix) {
        this.projectionMatrix = projectionMatrix;
	}

	@Deprecated
	@Exposed
	public void setViewMatrix(float[] viewMatrix) {
		this.viewMatrix = viewMatrix;
	}

	@Deprecated
	@Exposed
	public void setDistanceToTarget(int distanceToTarget) {
		this.distanceToTarget = distanceToTarget;
	}

	@Deprecated
	@Exposed
	public void setTargetPositionInCameraFrame(Rectangle targetPosition) {
		this.targetPositionInCameraFrame = targetPosition;
	}
}
