/*
 * Contract for an object's physics, with one step that brings its state up to date.
 */
package engine.graphics.core;

import java.io.Serializable;

/**
 * an object's physics, brought up to date before the object is rendered.
 */
public interface PhysicsState extends Serializable {

	void update();
}
