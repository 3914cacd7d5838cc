/*
 * Plain mutable 3D vector; create sets all three parts at once.
 */
package engine.graphics.core;

public class Vector3 {

	public float x;
	public float y;
	public float z;

	public static Vector3 create(float x, float y, float z) {
		Vector3 vector = new Vector3();
		vector.x = x;
		vector.y = y;
		vector.z = z;
		return vector;
	}
}
