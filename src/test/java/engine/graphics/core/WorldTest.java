/*
 * Checks World.renderScene: which cube faces enter the visibility list, their sort keys, and the
 * light cache built for each object. It also covers the rule that names are unique within a world.
 * The helper cubeAt places a textured cube at a given z, builds it and adds it, and
 * TextureAnimationTest uses it too.
 */
package engine.graphics.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class WorldTest {

	static Object3D cubeAt(World world, int textureId, float z) {
		Object3D object = Object3DTest.cube(textureId);
		Matrix move = new Matrix();
		move.translate(0, 0, z);
		object.setViewTransform(move);
		object.build();
		world.addObject(object);
		return object;
	}

	@Test
	void frameQueuesFacesInKeyOrderAndCullsWhatIsOutOfView() {
		World world = new World();
		Object3D front = cubeAt(world, 3, 10);
		cubeAt(world, 2, -10);
		cubeAt(world, 2, Config.farPlane + 10);
		Object3D side = cubeAt(world, 1, 20);

		for (int frame = 0; frame < 2; frame++) {
			world.renderScene(new RenderTarget());

			assertEquals(24, world.visibilityList.entries.size());
			for (int i = 0; i < 24; i++) {
				VisibilityList.Entry entry = world.visibilityList.entries.get(i);
				assertSame(i < 12 ? side : front, entry.object);
				assertEquals(i < 12 ? 10001 : 10003, entry.sortKey);
				assertEquals(i % 12, entry.face.polygonIndex);
			}
		}
		// renderScene records the calling thread as World.renderThread.
		assertEquals(Thread.currentThread(), World.renderThread);
	}

	@Test
	void transparentFacesAreKeyedByDepth() {
		World world = new World();
		cubeAt(world, 3, 10).setTransparency(0);
		world.camera.positionZ = -5;
		world.renderScene(new RenderTarget());

		assertEquals(12, world.visibilityList.entries.size());
		// With the cube at z 10 and the camera at -5, the transparent faces get key 15, that
		// distance.
		assertEquals(15, world.visibilityList.entries.get(11).sortKey);
	}

	@Test
	void aNameTakenInTheWorldIsRefused() {
		World world = new World();
		Object3D first = cubeAt(world, 0, 10);
		Object3D second = cubeAt(world, 0, 10);
		first.setName("box");

		// A duplicate name is logged, the second object keeps its old name, and the lookup still
		// returns the first.
		assertTrue(Object3DTest.logged(() -> second.setName("box")).contains("[ERROR] Object with name 'box' already exists!"));
		assertNotEquals("box", second.getName());
		assertSame(first, world.getObjectByName("box"));
	}

	@Test
	void lightCacheListsTheNearestUsableLightFirst() {
		World world = new World();
		Object3D object = cubeAt(world, 0, 10);
		world.camera.positionX = 1;
		// The disabled light and the one with range 0.5 are skipped, so the coloured light at
		// (0,3,10) is nearest and comes first.
		world.lights.enabled[world.addLight(0, 0, 10, 255, 255, 255)] = false;
		world.lights.ranges[world.addLight(0, 0, 11, 255, 255, 255)] = 0.5f;
		for (int i = 0; i < 6; i++) {
			world.addLight(0, 0, 100 + i, 0, 0, 0);
		}
		world.addLight(0, 3, 10, 255, 0, 51);
		world.renderScene(new RenderTarget());

		float[][] cache = object.lightCache;
		// Column 3 holds the negated light z (-10), and 255, 0, 51 become 1, 0, 0.2 after division
		// by 255.
		assertArrayEquals(new float[] {-1, -1, -3, -10, 1, 0, 0.2f}, cache[0]);
		assertEquals(-100, cache[1][3]);
		assertEquals(-105, cache[6][3]);
		// Row 7 follows the six dark lights at z 100–105 and holds -9999 in column 0, the filler
		// for an unused row.
		assertEquals(-9999, cache[7][0]);
	}
}
