package org.calmeza.lab.ar.model;

import java.io.Serializable;

/**
 * A point (or size) of a tag in page units. Serializable so an ARTag can travel in an Intent.
 */
public class PointF implements Serializable {
	private static final long serialVersionUID = 1L;

	public float x;
	public float y;

	public PointF(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
