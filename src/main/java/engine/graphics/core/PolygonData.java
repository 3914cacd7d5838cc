/*
 * Holds per-point texture coordinates for a mesh and, through that mesh, looks up and appends
 * vertices while triangles are added. Its arrays are indexed by point number, like
 * Mesh.pointVertices, and trim cuts them to the mesh's pointCount once building is done.
 */
package engine.graphics.core;

import java.io.Serializable;
import java.util.Arrays;

/**
 * the texture coordinates of a mesh's points: the base u,v and the further layers.
 */
class PolygonData implements Serializable {

	float[] textureU;
	float[] textureV;
	float[][] layerU = null;
	float[][] layerV = null;
	TextureInfo textureData = null;
	private Mesh mesh;

	PolygonData(int maxPoints, Mesh mesh) {
		textureU = new float[maxPoints];
		textureV = new float[maxPoints];
		this.mesh = mesh;
	}

	/**
	 * makes the layers after the base, as long as the base, where none exist yet.
	 */
	void createLayers() {
		if (layerU == null) {
			// The default of 4 gives three further layers, each as long as the base array is at
			// this moment.
			layerU = new float[Config.maxTextureLayers - 1][textureU.length];
			layerV = new float[Config.maxTextureLayers - 1][textureV.length];
		}
	}

	/**
	 * the first vertex at exactly this position, or -1.
	 */
	int findVertex(float x, float y, float z) {
		for (int i = 0; i < mesh.vertexCount; i++) {
			// Exact float comparison, and the first match wins; each lookup scans every vertex.
			if (mesh.vertexX[i] == x && mesh.vertexY[i] == y && mesh.vertexZ[i] == z) {
				return i;
			}
		}

		return -1;
	}

	int addVertex(float x, float y, float z) {
		// There is no capacity check: adding past the mesh's vertex arrays throws
		// ArrayIndexOutOfBoundsException.
		int index = mesh.vertexCount;
		mesh.vertexX[index] = x;
		mesh.vertexY[index] = y;
		mesh.vertexZ[index] = z;
		mesh.vertexCount++;
		return index;
	}

	/**
	 * trims the u,v arrays to the points in use.
	 */
	void trim() {
		textureU = Arrays.copyOf(textureU, mesh.pointCount);
		textureV = Arrays.copyOf(textureV, mesh.pointCount);

		if (layerU != null) {
			for (int layer = 0; layer < layerU.length; layer++) {
				layerU[layer] = Arrays.copyOf(layerU[layer], mesh.pointCount);
				layerV[layer] = Arrays.copyOf(layerV[layer], mesh.pointCount);
			}
		}
	}
}
