/*
 * Extra per-vertex data with a dynamic flag fixed at construction and a modified flag that callers
 * set and clear.
 */
package engine.graphics.core;

import java.io.Serializable;

/**
 * further per-vertex data of a mesh; a dynamic set makes its object build per frame.
 */
class VertexAttributes implements Serializable {

	boolean modified = false;
	private boolean dynamic;

	VertexAttributes(boolean dynamic) {
		this.dynamic = dynamic;
	}

	boolean isDynamic() {
		return dynamic;
	}
}
