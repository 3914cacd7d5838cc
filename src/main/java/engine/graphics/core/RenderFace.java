/*
 * Names one polygon by its index in the object's mesh, for the visibility list.
 */
package engine.graphics.core;

import java.io.Serializable;

/**
 * one polygon of an object as the visibility list queues it.
 */
class RenderFace implements Serializable {

	int polygonIndex;

	RenderFace(int polygonIndex) {
		this.polygonIndex = polygonIndex;
	}
}
