/*
 * Owns a scene: its objects, camera and lights, and the visibility list that renderScene refills
 * each frame. addObject links each object back to this world. renderScene first moves every light
 * into camera space, then lets each visible object that has a face list add its faces once, sort
 * its lights and render into the target.
 */
package engine.graphics.core;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * holds the objects, the camera and the lights, and renders a frame into its visibility list.
 */
public class World implements Serializable {

	/**
	 * Static, so it names the thread that last rendered any world.
	 */
	static Thread renderThread = null;

	Camera camera = new Camera();
	VisibilityList visibilityList = new VisibilityList();
	RenderGroup defaultGroup = null;
	LightList lights = new LightList(8);
	private ArrayList<Object3D> objects = new ArrayList<>();

	public void addObject(Object3D object) {
		objects.add(object);
		object.world = this;
	}

	public Object3D getObjectByName(String name) {
		for (Object3D object : objects) {
			// The first object added with this name wins; null is returned when none matches.
			if (object.getName().equals(name)) {
				return object;
			}
		}

		return null;
	}

	/**
	 * adds an enabled light, its colour 0..255, and returns its index.
	 */
	public int addLight(float x, float y, float z, float red, float green, float blue) {
		return lights.add(x, y, z, red, green, blue);
	}

	/**
	 * queues the faces of every visible, built object that is not culled, and fills each such
	 * object's light cache. An object gets its faces on its first frame.
	 */
	public void renderScene(RenderTarget target) {
		renderThread = Thread.currentThread();
		visibilityList.clear();

		// a light's eye position is its position less the camera's, turned by the camera
		float[][] rotation = camera.rotation.mat;
		for (int i = 0; i < lights.count; i++) {
			float x = lights.posX[i] - camera.positionX;
			float y = lights.posY[i] - camera.positionY;
			float z = lights.posZ[i] - camera.positionZ;
			// Only the rotation's 3x3 part is used, because the camera position was already
			// subtracted above. With the identity rotation and the camera at the origin, a light
			// at (0, 0, 20) keeps eye position (0, 0, 20).
			lights.eyeX[i] = x * rotation[0][0] + y * rotation[1][0] + z * rotation[2][0];
			lights.eyeY[i] = x * rotation[0][1] + y * rotation[1][1] + z * rotation[2][1];
			lights.eyeZ[i] = x * rotation[0][2] + y * rotation[1][2] + z * rotation[2][2];
		}

		for (Object3D object : objects) {
			// Objects without a face list are skipped on every frame.
			if (!object.isVisible() || object.faceList == null) {
				continue;
			}

			// Adds one RenderFace per mesh polygon, in polygon order, before markBuilt; on later
			// frames hasFaces is true and this is skipped.
			if (!object.hasFaces()) {
				for (int i = 0; i < object.mesh.polygonCount; i++) {
					object.addFace(new RenderFace(i));
				}

				object.markBuilt();
			}

			object.sortLights();
			object.render(target);
		}
	}
}
