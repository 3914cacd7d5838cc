/*
 * Checks how Object3D takes textures and animations and whether it survives Java serialization. It
 * uses the Object3DTest helpers `cube` and `logged`, and WorldTest.cubeAt. Texture cases show how
 * a TextureInfo spreads over every polygon and the extra layers, and when an object counts as
 * multi-textured. Animation cases show which key frames are refused, how interpolation lands in
 * the mesh, and that a transform moves the key frames as well. The last case round-trips an object
 * held by a World.
 */
package engine.graphics.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import org.junit.jupiter.api.Test;

class TextureAnimationTest {

	@Test
	void setTextureSetsEveryPolygonAndFurtherLayers() {
		float[] uv = new float[16];
		// Only uv[1] is nonzero, so the later layerV check shows that the first polygon's first
		// layer V comes from this slot.
		uv[1] = 0.75f;
		Object3D object = new Object3D(Example.CUBE, null, uv, Example.CUBE_INDICES, 0);
		assertFalse(object.hasTexture());

		object.setTexture(new TextureInfo(7, 0, 0, 1, 0, 1, 1));
		assertTrue(object.hasTexture());
		// Index 11 is the cube's last polygon of 12, so one TextureInfo sets every polygon.
		assertEquals(7, object.polygonTextures[11]);
		assertNull(object.uvIndexSets);

		TextureInfo layers = new TextureInfo(5, 0, 0, 1, 0, 1, 1);
		layers.add(8, 0, 0, 1, 0, 1, 1, 2);
		// With a second layer, id 5 stays the base texture, and the layer's id 8 and trailing 2
		// fill uvIndexSets[0] and uvIndexSetsV[0]. The unused layer 1 keeps -1, and levelCount
		// becomes 2.
		object.setTexture(layers);
		assertEquals(5, object.polygonTextures[0]);
		assertEquals(8, object.uvIndexSets[0][11]);
		assertEquals(2, object.uvIndexSetsV[0][11]);
		assertEquals(-1, object.uvIndexSets[1][0]);
		assertEquals(0.75f, object.polygons.layerV[0][0]);
		assertEquals(2, object.levelCount);

		// A negative id is logged and leaves the earlier texture 5 on the polygons.
		assertTrue(Object3DTest.logged(() -> object.setTexture(new TextureInfo(-1, 0, 0, 1, 0, 1, 1))).contains("undefined texture"));
		assertEquals(5, object.polygonTextures[3]);

		// layers already holds 2 layers, and the loop tries maxTextureLayers - 1 more, so at least
		// one add overflows. With a limit of 4, five are tried, and the count is capped at 4.
		String log = Object3DTest.logged(() -> {
			for (int i = 1; i < Config.maxTextureLayers; i++) {
				layers.add(9, 0, 0, 1, 0, 1, 1, 0);
			}
		});
		assertTrue(log.contains("Too many texture layers"));
		assertEquals(Config.maxTextureLayers, layers.layerCount);
	}

	@Test
	void multipleTexturesNeedAKnownActiveLayerTexture() {
		Object3D object = Object3DTest.cube(0);
		Texture texture = new Texture();
		int id = TextureManager.getInstance().addTexture(texture);
		TextureInfo unknown = new TextureInfo(1, 0, 0, 1, 0, 1, 1);
		unknown.add(id + 1000, 0, 0, 1, 0, 1, 1, 0);
		TextureInfo known = new TextureInfo(1, 0, 0, 1, 0, 1, 1);
		known.add(id, 0, 0, 1, 0, 1, 1, 0);

		assertFalse(object.usesMultipleTextures());
		object.setTexture(unknown);
		assertFalse(object.usesMultipleTextures());
		object.setTexture(known);
		assertTrue(object.usesMultipleTextures());
		texture.active = false;
		// The texture has to be set again after deactivation before the flag clears.
		object.setTexture(known);
		assertFalse(object.usesMultipleTextures());
	}

	@Test
	void setAnimationRefusesEmptyAndMisSizedAnimations() {
		Object3D object = Object3DTest.cube(0);
		Animation empty = new Animation(2);
		assertTrue(Object3DTest.logged(() -> object.setAnimation(empty)).contains("This Animation is empty!"));

		Animation misSized = new Animation(2);
		// `new Object3D(2)` has 0 vertices against the cube's 8, so the frame is refused and
		// animation stays null.
		misSized.addKeyFrame(new Object3D(2).getMeshData());
		assertTrue(Object3DTest.logged(() -> object.setAnimation(misSized)).contains("(0) and the object's Mesh (8) don't match"));
		assertNull(object.animation);

		Animation animation = new Animation(2);
		animation.addKeyFrame(Object3DTest.cube(0).getMeshData());
		object.setAnimation(animation);
		assertSame(animation, object.animation);
	}

	@Test
	void animationMovesWithTheMeshAndAppliesOnBuild() {
		Object3D object = Object3DTest.cube(0);
		Object3D first = Object3DTest.cube(0);
		Object3D last = Object3DTest.cube(0);
		first.getMeshData().vertexX[0] = -2;
		last.getMeshData().vertexX[0] = -4;
		Animation animation = new Animation(2);
		animation.addKeyFrame(first.getMeshData());
		animation.addKeyFrame(last.getMeshData());
		object.setAnimation(animation);
		// After build, the mesh shows the first key frame, vertexX[0] = -2.
		object.build();

		Mesh mesh = object.getMeshData();
		assertEquals(-2, mesh.vertexX[0]);
		// Halfway between -2 and -4 gives -3.
		animation.animate(object, 0.5f, 0);
		assertEquals(-3, mesh.vertexX[0]);

		Matrix move = new Matrix();
		move.translate(0, 10, 0);
		object.setViewTransform(move);
		// The Y translation of 10 takes vertexY[0] from -1 to 9. The same shift reaches both key
		// frames and the bounding-box vertices from boundingBoxStart.
		object.refreshFromMatrix();
		assertEquals(9, mesh.vertexY[0]);
		assertEquals(9, first.getMeshData().vertexY[0]);
		assertEquals(9, last.getMeshData().vertexY[0]);
		assertEquals(9, mesh.vertexY[mesh.boundingBoxStart]);
	}

	@Test
	void anObjectInAWorldSurvivesSerialization() throws Exception {
		World world = new World();
		Object3D object = WorldTest.cubeAt(world, 4, 10);
		object.setName("box");
		// The object is rendered once before writing, so the state it carries into serialization
		// is from after a frame.
		world.renderScene(new RenderTarget());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		Object3D copy = (Object3D) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		assertEquals("box", copy.getName());
		// The copy's world resolves "box" to the copy itself, so the world link is restored with
		// it.
		assertSame(copy, copy.world.getObjectByName("box"));
		assertArrayEquals(object.getMeshData().vertexZ, copy.getMeshData().vertexZ);
		// Thirty-six points are 12 triangles of 3 vertices.
		assertEquals(36, copy.getMeshData().pointCount);
	}
}
