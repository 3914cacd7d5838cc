/*
 * Ties an outline to the one object it belongs to.
 */
package engine.graphics.core;

/**
 * the outline of one object.
 */
public class Outline {

	Object3D object;

	Outline(Object3D object) {
		this.object = object;
	}
}
