/*
 * Flags and an offset shared by objects that are drawn as one group.
 */
package engine.graphics.core;

import java.io.Serializable;

/**
 * a group of objects that are drawn alike.
 */
class RenderGroup implements Serializable {

	boolean requiresTangents = false;
	int sortOffset = 0;
}
