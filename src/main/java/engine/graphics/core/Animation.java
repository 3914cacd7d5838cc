/*
 * Holds up to a fixed number of mesh key frames and writes a blend of two neighbouring frames into
 * a target object's mesh. Frames are stored in order with addKeyFrame, animate maps a 0..1 index
 * onto them, and applyMatrices moves every stored frame alike so all frames stay in the same
 * space.
 */
package engine.graphics.core;

import java.io.Serializable;

/**
 * key frames of an object's mesh, each with the object's vertex count.
 */
public class Animation implements Serializable {

	Mesh[] keyFrames;
	int keyFrameCount = 0;
	boolean applyOnBuild = true;
	private Object3D object = null;

	public Animation(int maxKeyFrames) {
		keyFrames = new Mesh[maxKeyFrames];
	}

	public void addKeyFrame(Mesh keyFrame) {
		// keyFrameCount is the next free slot, so a frame past maxKeyFrames throws
		// ArrayIndexOutOfBoundsException.
		keyFrames[keyFrameCount++] = keyFrame;
	}

	void bind(Object3D object) {
		this.object = object;
	}

	/**
	 * sets the target's vertices to the animation at index: 0 is the first key frame, 1 the last,
	 * linear between neighbours. The key frames form one sequence, number 0, the only one there
	 * is, so sequence is not read.
	 */
	public void animate(Object3D target, float index, int sequence) {
		// Clamps index to 0..1 and scales it to the frame range; with 3 frames, index 0.75 gives
		// position 1.5.
		float position = Math.max(0, Math.min(1, index)) * (keyFrameCount - 1);
		// Caps first at the second-to-last frame so second stays in range: index 1 with 3 frames
		// gives position 2, first 1, second 2, weight 1. One frame gives first = second = 0 and
		// weight 0; at least one frame must be stored.
		int first = Math.min((int) position, Math.max(keyFrameCount - 2, 0));
		int second = Math.min(first + 1, keyFrameCount - 1);
		float weight = position - first;

		Mesh from = keyFrames[first];
		Mesh to = keyFrames[second];
		Mesh mesh = target.mesh;
		// Only the first frame's vertex count is written, so the target mesh must have room for
		// that many vertices.
		for (int i = 0; i < from.vertexCount; i++) {
			mesh.vertexX[i] = from.vertexX[i] + (to.vertexX[i] - from.vertexX[i]) * weight;
			mesh.vertexY[i] = from.vertexY[i] + (to.vertexY[i] - from.vertexY[i]) * weight;
			mesh.vertexZ[i] = from.vertexZ[i] + (to.vertexZ[i] - from.vertexZ[i]) * weight;
		}
	}

	/**
	 * moves every key frame as Mesh.applyMatrices moves a mesh.
	 */
	void applyMatrices(Matrix first, Matrix second) {
		for (int i = 0; i < keyFrameCount; i++) {
			keyFrames[i].applyMatrices(first, second);
		}
	}
}
