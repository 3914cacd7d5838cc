/*
 * Runs the engine from start to finish without a host renderer and prints what it produced: mesh
 * counts, corners, the transform, texture layers, queued faces and a light cache. Both objects are
 * built before they join the world, and renderScene runs only after both lights are added.
 */
package engine.graphics.core;

import java.util.Arrays;

/**
 * builds a cube from arrays and a quad from triangles, merges them, renders a frame with a second
 * cube behind the camera, and gives that cube a texture of two layers.
 */
public class Example {

	/**
	 * Eight cube corners as x, y, z triples, 24 floats; CUBE_INDICES holds three vertex indices
	 * per triangle, 36 in all for 12 triangles.
	 */
	static final float[] CUBE = {-1, -1, -1, 1, -1, -1, 1, 1, -1, -1, 1, -1, -1, -1, 1, 1, -1, 1, 1, 1, 1, -1, 1, 1};
	static final int[] CUBE_INDICES = {0, 2, 1, 0, 3, 2, 4, 5, 6, 4, 6, 7, 0, 1, 5, 0, 5, 4, 3, 6, 2, 3, 7, 6, 0, 4, 7, 0, 7, 3, 1, 2, 6, 1, 6, 5};

	public static void main(String[] args) {
		Object3D cube = new Object3D(CUBE, null, null, CUBE_INDICES, 1);

		Object3D quad = new Object3D(4);
		// Each call gives three corners as x, y, z, u, v and then a texture id, here 2; the two
		// triangles share the corners (2,-1,0) and (3,1,0).
		quad.addTriangle(2, -1, 0, 0, 0, 3, -1, 0, 1, 0, 3, 1, 0, 1, 1, 2);
		quad.addTriangle(2, -1, 0, 0, 0, 3, 1, 0, 1, 1, 2, 1, 0, 0, 1, 2);

		Object3D merged = Object3D.merge(cube, quad);
		Matrix move = new Matrix();
		move.translate(0, 0, 10);
		// Moves the merged object 10 along +z, in front of a camera at the origin that looks along
		// +z.
		merged.setViewTransform(move);
		merged.build();

		Mesh mesh = merged.getMeshData();
		System.out.println(merged.getName() + ": " + mesh.polygonCount + " polygons, " + mesh.pointCount + " points, " + mesh.boundingBoxStart + " vertices and 8 corners");
		// The bounds are inclusive because boundingBoxEnd is the last corner; a built cube's
		// corners run from 8 to 15.
		for (int i = mesh.boundingBoxStart; i <= mesh.boundingBoxEnd; i++) {
			System.out.println("corner " + mesh.vertexX[i] + " " + mesh.vertexY[i] + " " + mesh.vertexZ[i]);
		}
		for (float[] row : merged.getTransform(null).mat) {
			System.out.println("transform " + Arrays.toString(row));
		}

		Object3D behind = new Object3D(CUBE, null, null, CUBE_INDICES, 2);
		behind.setName("behind");
		Matrix back = new Matrix();
		back.translate(0, 0, -10);
		// At z -10 this cube lies behind the camera.
		behind.setViewTransform(back);

		// Layer 0 uses texture id 2 with mode 0; the added layer takes the id the manager hands
		// out, 0 when it is the first texture added in this run, with mode 1.
		TextureInfo texture = new TextureInfo(2, 0, 0, 1, 0, 1, 1);
		texture.add(TextureManager.getInstance().addTexture(new Texture()), 0, 0, 1, 0, 1, 1, 1);
		behind.setTexture(texture);
		behind.build();
		System.out.println(behind.getName() + " hasTexture " + behind.hasTexture() + ", base id " + behind.polygonTextures[0]
				+ ", layer 1 id " + behind.uvIndexSets[0][0] + " mode " + behind.uvIndexSetsV[0][0] + ", multiple " + behind.usesMultipleTextures());

		World world = new World();
		world.addObject(merged);
		world.addObject(behind);
		world.addLight(0, 0, 20, 255, 128, 0);
		world.addLight(0, 5, 5, 0, 0, 255);
		world.renderScene(new RenderTarget());

		// Entries come out in ascending sort key.
		for (VisibilityList.Entry entry : world.visibilityList.entries) {
			System.out.println("queued " + entry.object.getName() + " face " + entry.faceIndex + " key " + entry.sortKey);
		}
		System.out.println("light cache of " + merged.getName() + ": " + Arrays.toString(merged.lightCache[0]));
	}
}
