/*
 * Stores lights as parallel arrays, so entry i of every array belongs to light i and only the
 * first count entries are live. add fills one slot in each array and grows them all together.
 * World.renderScene fills the eye arrays each frame from the positions and the camera.
 */
package engine.graphics.core;

import java.io.Serializable;
import java.util.Arrays;

/**
 * the lights of a world, one array entry per light. The arrays grow as lights are added.
 */
class LightList implements Serializable {

	int count = 0;
	float[] posX = new float[0];
	float[] posY = new float[0];
	float[] posZ = new float[0];
	// the position in camera space, brought up to date each frame
	float[] eyeX = new float[0];
	float[] eyeY = new float[0];
	float[] eyeZ = new float[0];
	// 0..255
	float[] red = new float[0];
	float[] green = new float[0];
	float[] blue = new float[0];
	boolean[] enabled = new boolean[0];
	// -1: none
	float[] fixedDistance = new float[0];
	float[] ranges = new float[0];
	float[] attenuation = new float[0];

	LightList(int size) {
		// Sets the starting capacity only; count stays 0 until add is called.
		resize(size);
	}

	/**
	 * Every array must be resized here together, or a later index would fall outside one of them;
	 * Arrays.copyOf keeps the old values and pads with zero or false.
	 */
	private void resize(int size) {
		posX = Arrays.copyOf(posX, size);
		posY = Arrays.copyOf(posY, size);
		posZ = Arrays.copyOf(posZ, size);
		eyeX = Arrays.copyOf(eyeX, size);
		eyeY = Arrays.copyOf(eyeY, size);
		eyeZ = Arrays.copyOf(eyeZ, size);
		red = Arrays.copyOf(red, size);
		green = Arrays.copyOf(green, size);
		blue = Arrays.copyOf(blue, size);
		enabled = Arrays.copyOf(enabled, size);
		fixedDistance = Arrays.copyOf(fixedDistance, size);
		ranges = Arrays.copyOf(ranges, size);
		attenuation = Arrays.copyOf(attenuation, size);
	}

	/**
	 * adds an enabled light with no fixed distance, range or attenuation and returns its index.
	 */
	int add(float x, float y, float z, float r, float g, float b) {
		if (count == posX.length) {
			// Grows to twice the count plus one, so an empty list gets 1 slot and a full list of 8
			// gets 17.
			resize(count * 2 + 1);
		}

		posX[count] = x;
		posY[count] = y;
		posZ[count] = z;
		red[count] = r;
		green[count] = g;
		blue[count] = b;
		enabled[count] = true;
		fixedDistance[count] = -1;
		ranges[count] = -1;
		attenuation[count] = -1;
		// Returns the old count as the new light's index, then counts the light.
		return count++;
	}

	float getAttenuation(int index) {
		return attenuation[index];
	}
}
