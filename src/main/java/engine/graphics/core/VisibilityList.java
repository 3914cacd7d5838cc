/*
 * Collects one entry per queued face and keeps them sorted as they are inserted, so no sort is
 * needed before drawing.
 */
package engine.graphics.core;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * the faces queued in a frame, in ascending order of sort key, for the renderer that draws them.
 */
class VisibilityList implements Serializable {

	static class Entry implements Serializable {
		Object3D object;
		float sortKey;
		int faceIndex;
		RenderFace face;
	}

	ArrayList<Entry> entries = new ArrayList<>();

	/**
	 * an entry goes after those with an equal or lower key.
	 */
	void add(Object3D object, float sortKey, int faceIndex, RenderFace face) {
		Entry entry = new Entry();
		entry.object = object;
		entry.sortKey = sortKey;
		entry.faceIndex = faceIndex;
		entry.face = face;

		// Upper-bound binary search: with keys 1, 2, 2, 3 a new 2 stops at index 3, after both
		// equal keys, so faces with the same key keep the order they were added in.
		int low = 0;
		int high = entries.size();
		while (low < high) {
			int middle = (low + high) >>> 1;
			if (entries.get(middle).sortKey <= sortKey) {
				low = middle + 1;
			} else {
				high = middle;
			}
		}

		entries.add(low, entry);
	}

	void clear() {
		entries.clear();
	}

	/**
	 * compiles the object's mesh again and clears its dirty flag.
	 */
	void refresh(Object3D object) {
		// Compiling before clearing the flag leaves the object marked dirty if compile throws.
		object.mesh.compile(object.world, object);
		object.dirtyFlag = false;
	}
}
