/*
 * Keeps a mesh's geometry in parallel arrays: per-vertex positions and normals, a point-to-vertex
 * table, and triangles as three point indices each, so several points can share one vertex while
 * carrying their own texture coordinates in PolygonData. The counts mark how much of each array is
 * in use; the constructor sizes everything to maxVertices and compact trims later. Normals,
 * tangents and the compiled array are derived from the current positions, so they must be computed
 * again after the vertices change.
 */
package engine.graphics.core;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * the vertices of an object, the points that refer to them and the polygons made of three points
 * each. The 8 bounding box corners are appended as vertices from boundingBoxStart to
 * boundingBoxEnd.
 */
public class Mesh implements Serializable {

	float[] vertexX;
	float[] vertexY;
	float[] vertexZ;
	float[] normalX;
	float[] normalY;
	float[] normalZ;
	// x, y and z of each vertex's tangent in a row
	float[] tangents;
	/**
	 * Indexed by point; the value is the vertex that point uses.
	 */
	int[] pointVertices;
	/**
	 * Three point indices per polygon, in corner order; calcNormals takes each face's direction
	 * from that order.
	 */
	int[][] polygonPoints;
	int vertexCount = 0;
	int pointCount = 0;
	int polygonCount = 0;
	int maxPoints;
	/**
	 * Zero while no corners are appended; realVertexCount relies on that to tell whether vertices
	 * past it are corners.
	 */
	int boundingBoxStart = 0;
	int boundingBoxEnd = 0;
	boolean hasNormals = false;
	boolean hasTangents = false;
	Object vertexController = null;
	List<VertexAttributes> vertexAttributes = null;
	// what a renderer uploads: x, y, z, u and v of each polygon's three corners in polygon order
	float[] compiled;

	Mesh(int maxVertices) {
		vertexX = new float[maxVertices];
		vertexY = new float[maxVertices];
		vertexZ = new float[maxVertices];
		normalX = new float[maxVertices];
		normalY = new float[maxVertices];
		normalZ = new float[maxVertices];
		pointVertices = new int[maxVertices];
		// Polygons get as many slots as vertices, so a mesh made with n slots holds at most n
		// polygons.
		polygonPoints = new int[maxVertices][3];
		maxPoints = maxVertices;
	}

	private int realVertexCount() {
		// For a built cube, vertexCount 16 and boundingBoxStart 8 give 8 real vertices.
		return boundingBoxStart != 0 ? boundingBoxStart : vertexCount;
	}

	/**
	 * trims the arrays to what is used, keeping room for the 8 bounding box corners.
	 */
	void compact() {
		// Eight more than the real vertices, so a cube keeps 16 vertex slots; the point and
		// polygon arrays are cut exactly to their counts.
		int vertices = realVertexCount() + 8;
		vertexX = Arrays.copyOf(vertexX, vertices);
		vertexY = Arrays.copyOf(vertexY, vertices);
		vertexZ = Arrays.copyOf(vertexZ, vertices);
		normalX = Arrays.copyOf(normalX, vertices);
		normalY = Arrays.copyOf(normalY, vertices);
		normalZ = Arrays.copyOf(normalZ, vertices);
		pointVertices = Arrays.copyOf(pointVertices, pointCount);
		polygonPoints = Arrays.copyOf(polygonPoints, polygonCount);
		maxPoints = pointCount;
	}

	/**
	 * minX, maxX, minY, maxY, minZ, maxZ of the vertices, the corners left out.
	 */
	float[] calcBoundingBox() {
		// Each minimum starts at the largest float and each maximum at its negative, so the first
		// vertex sets all six; with no vertices these start values are returned.
		float[] bounds = {Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE};

		for (int i = 0; i < realVertexCount(); i++) {
			bounds[0] = Math.min(bounds[0], vertexX[i]);
			bounds[1] = Math.max(bounds[1], vertexX[i]);
			bounds[2] = Math.min(bounds[2], vertexY[i]);
			bounds[3] = Math.max(bounds[3], vertexY[i]);
			bounds[4] = Math.min(bounds[4], vertexZ[i]);
			bounds[5] = Math.max(bounds[5], vertexZ[i]);
		}

		return bounds;
	}

	/**
	 * the mean of the vertices, the corners left out.
	 */
	Vector3 calcCenter() {
		Vector3 center = new Vector3();
		int count = realVertexCount();

		for (int i = 0; i < count; i++) {
			center.x += vertexX[i];
			center.y += vertexY[i];
			center.z += vertexZ[i];
		}

		// Guards the division, so an empty mesh gives the origin.
		if (count > 0) {
			center.x /= count;
			center.y /= count;
			center.z /= count;
		}

		return center;
	}

	/**
	 * each vertex gets the normalised sum of the normals of the faces that use it.
	 */
	void calcNormals() {
		// Clearing first keeps sums from an earlier call out of the result.
		Arrays.fill(normalX, 0);
		Arrays.fill(normalY, 0);
		Arrays.fill(normalZ, 0);

		for (int p = 0; p < polygonCount; p++) {
			int v0 = pointVertices[polygonPoints[p][0]];
			int v1 = pointVertices[polygonPoints[p][1]];
			int v2 = pointVertices[polygonPoints[p][2]];

			float ax = vertexX[v1] - vertexX[v0];
			float ay = vertexY[v1] - vertexY[v0];
			float az = vertexZ[v1] - vertexZ[v0];
			float bx = vertexX[v2] - vertexX[v0];
			float by = vertexY[v2] - vertexY[v0];
			float bz = vertexZ[v2] - vertexZ[v0];
			// Cross product of the two edges from corner 0; normalising it before summing gives
			// every face the same weight whatever its area. A triangle with two equal corners
			// gives a zero vector and adds nothing.
			float[] normal = normalise(ay * bz - az * by, az * bx - ax * bz, ax * by - ay * bx);

			for (int v : new int[] {v0, v1, v2}) {
				normalX[v] += normal[0];
				normalY[v] += normal[1];
				normalZ[v] += normal[2];
			}
		}

		// Vertices that no polygon uses keep a zero normal, since normalise returns a zero-length
		// vector unchanged.
		for (int i = 0; i < vertexCount; i++) {
			float[] normal = normalise(normalX[i], normalY[i], normalZ[i]);
			normalX[i] = normal[0];
			normalY[i] = normal[1];
			normalZ[i] = normal[2];
		}

		hasNormals = true;
	}

	private static float[] normalise(float x, float y, float z) {
		float length = (float) Math.sqrt(x * x + y * y + z * z);
		return length == 0 ? new float[] {x, y, z} : new float[] {x / length, y / length, z / length};
	}

	/**
	 * each vertex gets the normalised sum of the tangents, the direction of growing u, of the
	 * faces that use it.
	 */
	void calcTangents(PolygonData data) {
		// A new array on each call, so no earlier tangents are summed in; it is sized by the
		// vertex arrays' capacity, not by vertexCount.
		tangents = new float[vertexX.length * 3];

		for (int p = 0; p < polygonCount; p++) {
			int[] points = polygonPoints[p];
			int v0 = pointVertices[points[0]];
			int v1 = pointVertices[points[1]];
			int v2 = pointVertices[points[2]];

			float du1 = data.textureU[points[1]] - data.textureU[points[0]];
			float dv1 = data.textureV[points[1]] - data.textureV[points[0]];
			float du2 = data.textureU[points[2]] - data.textureU[points[0]];
			float dv2 = data.textureV[points[2]] - data.textureV[points[0]];
			// Determinant of the two texture edges; it is zero when the corners' u,v are
			// collinear, and such a face adds no tangent.
			float det = du1 * dv2 - du2 * dv1;
			if (det == 0) {
				continue;
			}

			float r = 1 / det;
			// Solves the edge equations for the direction of growing u: tangent = (edge1 * dv2 -
			// edge2 * dv1) / det. Edge1 (1,0,0) with du1 1, dv1 0 and edge2 (0,1,0) with du2 0,
			// dv2 1 give det 1 and tangent (1,0,0).
			float tx = ((vertexX[v1] - vertexX[v0]) * dv2 - (vertexX[v2] - vertexX[v0]) * dv1) * r;
			float ty = ((vertexY[v1] - vertexY[v0]) * dv2 - (vertexY[v2] - vertexY[v0]) * dv1) * r;
			float tz = ((vertexZ[v1] - vertexZ[v0]) * dv2 - (vertexZ[v2] - vertexZ[v0]) * dv1) * r;

			for (int v : new int[] {v0, v1, v2}) {
				tangents[v * 3] += tx;
				tangents[v * 3 + 1] += ty;
				tangents[v * 3 + 2] += tz;
			}
		}

		for (int i = 0; i < vertexCount; i++) {
			float[] tangent = normalise(tangents[i * 3], tangents[i * 3 + 1], tangents[i * 3 + 2]);
			System.arraycopy(tangent, 0, tangents, i * 3, 3);
		}

		hasTangents = true;
	}

	void compile(World world, Object3D object) {
		// 15 floats per polygon, x, y, z, u and v for each of three corners; a cube's 12 triangles
		// give 180.
		compiled = new float[polygonCount * 15];
		int index = 0;

		for (int p = 0; p < polygonCount; p++) {
			for (int corner = 0; corner < 3; corner++) {
				int point = polygonPoints[p][corner];
				int vertex = pointVertices[point];
				compiled[index++] = vertexX[vertex];
				compiled[index++] = vertexY[vertex];
				compiled[index++] = vertexZ[vertex];
				// u and v come per point from the object's PolygonData, so two points on one
				// vertex can have different texture positions.
				compiled[index++] = object.polygons.textureU[point];
				compiled[index++] = object.polygons.textureV[point];
			}
		}
	}

	/**
	 * moves every vertex by first, then by second, and turns the normals by their rotation parts.
	 */
	void applyMatrices(Matrix first, Matrix second) {
		transform(vertexX, vertexY, vertexZ, first, true);
		transform(vertexX, vertexY, vertexZ, second, true);
		transform(normalX, normalY, normalZ, first, false);
		transform(normalX, normalY, normalZ, second, false);
	}

	private void transform(float[] xs, float[] ys, float[] zs, Matrix matrix, boolean translate) {
		float[][] m = matrix.mat;
		// A w of 1 adds row 3, the translation, to positions; a w of 0 leaves it out, so normals
		// are only turned.
		float w = translate ? 1 : 0;

		// Runs to vertexCount, so appended corners are moved with the real vertices.
		for (int i = 0; i < vertexCount; i++) {
			float x = xs[i];
			float y = ys[i];
			float z = zs[i];
			xs[i] = x * m[0][0] + y * m[1][0] + z * m[2][0] + w * m[3][0];
			ys[i] = x * m[0][1] + y * m[1][1] + z * m[2][1] + w * m[3][1];
			zs[i] = x * m[0][2] + y * m[1][2] + z * m[2][2] + w * m[3][2];
		}
	}
}
