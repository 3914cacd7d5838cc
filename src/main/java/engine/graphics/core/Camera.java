/*
 * Camera state that World.renderScene reads to bring the lights into camera space: it subtracts
 * the position, then turns the result by rotation.
 */
package engine.graphics.core;

import java.io.Serializable;

/**
 * the camera, looking along +z from its position, turned by rotation.
 */
class Camera implements Serializable {

	float fovFactorX = 1f;
	float fovFactorY = 1f;
	Matrix rotation = new Matrix();
	float positionX = 0;
	float positionY = 0;
	float positionZ = 0;
	float shiftX = 0;
	float shiftY = 0;
}
