/*
 * Unit tests that pin down Object3D's behaviour through its mesh arrays: building from arrays and
 * from triangles, merging, transforms, the per-thread matrix cache, build and markBuilt, and
 * per-object state. Two helpers are shared: cube makes the Example cube with a given texture id,
 * and logged captures everything printed to standard output while an action runs, which is how the
 * tests check Logger messages.
 */
package engine.graphics.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.CyclicBarrier;
import org.junit.jupiter.api.Test;

class Object3DTest {

	static Object3D cube(int textureId) {
		return new Object3D(Example.CUBE, null, null, Example.CUBE_INDICES, textureId);
	}

	static String logged(Runnable action) {
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush makes every println reach the buffer before it is read.
		System.setOut(new PrintStream(out, true));
		try {
			action.run();
		} finally {
			// Runs in finally, so the console is restored even when the action throws, as in the
			// assertThrows case.
			System.setOut(console);
		}
		return out.toString();
	}

	@Test
	void arraysGivePointsPolygonsUvAndNormals() {
		float[] uv = new float[16];
		// uv holds two floats per vertex, so indices 14 and 15 are vertex 7's u and v.
		uv[14] = 0.5f;
		uv[15] = 0.25f;
		Object3D object = new Object3D(Example.CUBE, null, uv, Example.CUBE_INDICES, -1);
		Mesh mesh = object.getMeshData();

		assertEquals(8, mesh.vertexCount);
		// One point per entry of CUBE_INDICES, 36, over 8 shared vertices and 12 triangles.
		assertEquals(36, mesh.pointCount);
		assertEquals(12, mesh.polygonCount);
		assertEquals(0, object.polygonTextures[11]);
		// point 28 is the second corner of polygon 9, vertex 7
		assertEquals(7, mesh.pointVertices[mesh.polygonPoints[9][1]]);
		assertEquals(0.5f, object.polygons.textureU[28]);
		assertEquals(0.25f, object.polygons.textureV[28]);
		assertFalse(mesh.hasNormals);

		float[] normals = new float[24];
		// Index 23 is the z normal of vertex 7, the last of 8 x, y, z triples.
		normals[23] = 1;
		Object3D withNormals = new Object3D(Example.CUBE, normals, null, Example.CUBE_INDICES, 3);
		assertTrue(withNormals.getMeshData().hasNormals);
		assertEquals(1, withNormals.getMeshData().normalZ[7]);
		assertEquals(3, withNormals.polygonTextures[0]);

		// Nine normal floats do not match the 24 coordinates, so an error is logged.
		assertTrue(logged(() -> new Object3D(Example.CUBE, new float[9], null, Example.CUBE_INDICES, 0)).contains("[ERROR] Lengths of normal"));
		// construction goes on after the log and runs past the odd coordinates
		String log = logged(() -> assertThrows(ArrayIndexOutOfBoundsException.class, () -> new Object3D(new float[12], null, null, null, 0)));
		assertTrue(log.contains("multiple of 9"));
	}

	@Test
	void emptyObjectsAreNamedInOrder() {
		Object3D first = Object3D.create();
		Object3D second = new Object3D(4);

		// Both assertions tie the names to the indices, so the test holds whatever objects other
		// tests made earlier.
		assertEquals("object" + (first.getIndex() + 2), first.getName());
		assertEquals(first.getIndex() + 1, second.getIndex());
		assertEquals("object" + (second.getIndex() + 2), second.getName());
		assertFalse(first.isVisible());
		assertTrue(second.isVisible());
		assertEquals(0, second.getMeshData().polygonCount);
	}

	@Test
	void trianglesReuseVerticesUnlessFrozenAndDropDegenerateOnes() {
		Object3D object = new Object3D(4);
		assertEquals(0, object.addTriangle(0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 1));
		assertEquals(1, object.addTriangle(1, 0, 0, 0, 0, 1, 1, 0, 1, 0, 0, 1, 0, 0, 1, 2));
		Mesh mesh = object.getMeshData();
		// The second triangle reuses (1,0,0) and (0,1,0), so only (1,1,0) is new: 3 + 1 = 4
		// vertices.
		assertEquals(4, mesh.vertexCount);
		assertEquals(2, object.polygonTextures[1]);

		// two corners at one place: the points stay, no polygon is counted
		assertEquals(1, object.addTriangle(5, 5, 5, 0, 0, 5, 5, 5, 0, 0, 6, 5, 5, 0, 0, 1));
		assertEquals(2, mesh.polygonCount);
		// Three points per call, the dropped triangle included: 3 × 3 = 9.
		assertEquals(9, mesh.pointCount);

		object.freeze();
		object.addTriangle(0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 1);
		// Nine vertices, more than the 4 these same positions gave before freeze, show that a
		// frozen object adds the positions again instead of finding them.
		assertEquals(9, mesh.vertexCount);

		// with existing vertex ids
		assertEquals(3, object.addVertices(0, 0, 0, 1, 1, 0, 2, 0, 1));
		// The polygon from addVertices is number 3, and its second corner uses vertex 1.
		assertEquals(1, mesh.pointVertices[mesh.polygonPoints[3][1]]);
		assertTrue(logged(() -> object.addTriangle(7, 7, 7, 0, 0, 8, 7, 7, 0, 0, 7, 8, 7, 0, 0, 1)).contains("too large"));
	}

	@Test
	void mergeAppendsGeometryWithShiftedIndices() {
		Object3D quad = new Object3D(2);
		quad.addTriangle(2, 0, 0, 0, 0, 3, 0, 0, 1, 0, 3, 1, 0, 1, 1, 5);
		Object3D merged = Object3D.merge(cube(1), quad);
		Mesh mesh = merged.getMeshData();

		assertEquals(13, mesh.polygonCount);
		// Sums of both inputs: 12 + 1 polygons, 36 + 3 points, 8 + 3 vertices.
		assertEquals(39, mesh.pointCount);
		assertEquals(11, mesh.vertexCount);
		// The quad's points are shifted by the cube's 36 and its third vertex by the cube's 8,
		// landing at vertex 10 = (3, 1, 0).
		assertArrayEquals(new int[] {36, 37, 38}, mesh.polygonPoints[12]);
		assertEquals(10, mesh.pointVertices[38]);
		assertEquals(3, mesh.vertexX[10]);
		assertEquals(1, mesh.vertexY[10]);
		// Each polygon keeps the texture id of the object it came from.
		assertEquals(1, merged.polygonTextures[0]);
		assertEquals(5, merged.polygonTextures[12]);
	}

	@Test
	void transformTurnsAboutThePivotAndAddsTheTranslation() {
		Object3D object = cube(0);
		object.setTranslation(Vector3.create(1, 0, 0));
		Matrix rotation = new Matrix();
		rotation.mat[0][0] = 0;
		rotation.mat[0][1] = 1;
		rotation.mat[1][0] = -1;
		rotation.mat[1][1] = 0;
		object.setLocalTransform(rotation);
		Matrix move = new Matrix();
		move.translate(0, 0, 5);
		object.setViewTransform(move);

		float[] point = new float[3];
		object.projectPoint(2, 0, 0, null, point, null);
		assertArrayEquals(new float[] {1, 1, 5}, point);
		Matrix transform = object.getTransform(null);
		assertArrayEquals(new float[] {1, -1, 5, 1}, transform.mat[3]);

		object.clearTranslation();
		// After clearTranslation only z changes in row 3, from 5 to 0.
		assertArrayEquals(new float[] {1, -1, 0, 1}, object.getTransform(transform).mat[3]);

		object.setViewTransform(move);
		// Moves the matrix after it was handed over; the next assertion expects z 5 from
		// updateTransformFromState, not 10.
		move.translate(0, 0, 5);
		object.updateTransformFromState();
		Vector3 position = object.getPosition();
		assertEquals(0, position.x + position.y + position.z);
		assertArrayEquals(new float[] {0, 0, 5, 1}, object.getTransform(null).mat[3]);
	}

	@Test
	void workerThreadsShareOneMatrixCache() throws Exception {
		Field cache = Object3D.class.getDeclaredField("matrixPoolByThread");
		cache.setAccessible(true);
		Thread renderThread = World.renderThread;
		// A new thread that never runs is set as the render thread, so every worker is a different
		// thread.
		World.renderThread = new Thread();
		for (int round = 0; round < 10; round++) {
			// Clearing the static field each round makes every round create the map again.
			cache.set(null, null);
			// All eight workers wait at the barrier and then call getTransform together, for ten
			// rounds.
			CyclicBarrier start = new CyclicBarrier(8);
			Thread[] workers = new Thread[8];
			// Exactly one cache message in the log splits it into two pieces, which the assertion
			// after this block checks.
			String log = logged(() -> {
				for (int i = 0; i < workers.length; i++) {
					Object3D object = cube(0);
					workers[i] = new Thread(() -> {
						try {
							start.await();
						} catch (Exception e) {
							return;
						}
						object.getTransform(null);
					});
					workers[i].start();
				}
				for (Thread worker : workers) {
					try {
						worker.join();
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
			});
			// the map of per-thread pools is made once, however many workers arrive together
			assertEquals(2, log.split("Creating new matrix cache").length, log);
		}
		// Puts back the render thread that was set before the test.
		World.renderThread = renderThread;
	}

	@Test
	void buildComputesNormalsAndReplacesCorners() {
		Object3D object = cube(0);
		// Moving vertex 0 to x -3 before build shows that the corners are taken from the current
		// vertices.
		object.getMeshData().vertexX[0] = -3;
		object.build();
		Mesh mesh = object.getMeshData();

		assertTrue(mesh.hasNormals);
		// The six triangles around vertex 6 at (1,1,1) lie two each in three axis-aligned faces,
		// so its normal is (1,1,1) / √3.
		assertEquals(1 / Math.sqrt(3), mesh.normalY[6], 1e-6);
		assertEquals(8, mesh.boundingBoxStart);
		assertEquals(15, mesh.boundingBoxEnd);
		// Corner 8 takes the minimums, so its x is the moved -3; corner 15 takes the maximums.
		assertEquals(-3, mesh.vertexX[8]);
		assertEquals(1, mesh.vertexZ[15]);

		mesh.vertexZ[7] = 4;
		// updateTransform recomputes the corners from the moved vertex 7, so the maximum corner's
		// z becomes 4 while vertexCount stays 16.
		object.updateTransform();
		assertEquals(16, mesh.vertexCount);
		assertEquals(4, mesh.vertexZ[15]);

		object.reset();
		// The sum is 0 only if all four counts are 0 after reset.
		assertEquals(0, mesh.vertexCount + mesh.pointCount + mesh.polygonCount + mesh.boundingBoxStart);
	}

	@Test
	void markBuiltKeepsOneTextureEntryOnlyForOneTextureSet() {
		Object3D single = cube(4);
		Object3D two = cube(4);
		// A second texture id on one polygon makes the object keep its per-polygon array.
		two.polygonTextures[3] = 6;

		for (Object3D object : new Object3D[] {single, two}) {
			object.build();
			for (int i = 0; i < 12; i++) {
				object.addFace(new RenderFace(i));
			}
			object.markBuilt();
			assertTrue(object.built);
			// 12 triangles × 15 floats = 180.
			assertEquals(60 * 3, object.getMeshData().compiled.length);
		}

		// All twelve ids are equal, so the array shrinks to that single id.
		assertArrayEquals(new int[] {4}, single.polygonTextures);
		assertEquals(6, two.polygonTextures[3]);
		assertEquals(4, two.polygonTextures[11]);
	}

	@Test
	void objectStateIsKeptPerObject() {
		Object3D object = cube(0);
		Object userData = new Object();
		object.setUserData(userData);
		object.setCollidable(true);

		assertSame(userData, object.getUserData());
		assertTrue(object.autoCollide);
		// getOutline returns the same outline on each call and a different one for each object.
		assertSame(object.getOutline(), object.getOutline());
		assertSame(object, object.getOutline().object);
		assertNotSame(object.getOutline(), cube(0).getOutline());
		assertNotNull(object.getRenderSettings());
		// An object has no physics until one is set.
		assertNull(object.getPhysics());
	}
}
