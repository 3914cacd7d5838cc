/*
 * Per-triangle texture description with fixed-size arrays, one slot per layer up to
 * Config.maxTextureLayers. The constructor always fills layer 0 with mode 0, so a new TextureInfo
 * has one layer, and add appends the rest in order.
 */
package engine.graphics.core;

import java.io.Serializable;

/**
 * the texture layers of a triangle: for each, the texture id, the u,v of the three corners and
 * the mode. Layer 0 is the base.
 */
public class TextureInfo implements Serializable {

	int layerCount = 0;
	/**
	 * Sized when the instance is made, so a later change to Config.maxTextureLayers does not
	 * resize existing instances.
	 */
	int[] textureIds = new int[Config.maxTextureLayers];
	int[] modes = new int[Config.maxTextureLayers];
	float[] firstU = new float[Config.maxTextureLayers];
	float[] firstV = new float[Config.maxTextureLayers];
	float[] secondU = new float[Config.maxTextureLayers];
	float[] secondV = new float[Config.maxTextureLayers];
	float[] thirdU = new float[Config.maxTextureLayers];
	float[] thirdV = new float[Config.maxTextureLayers];

	public TextureInfo(int textureId, float u0, float v0, float u1, float v1, float u2, float v2) {
		add(textureId, u0, v0, u1, v1, u2, v2, 0);
	}

	/**
	 * appends a further layer; one past Config.maxTextureLayers is logged and left out.
	 */
	public void add(int textureId, float u0, float v0, float u1, float v1, float u2, float v2, int mode) {
		// With the default 4 layers, the fifth add is logged at error level and dropped, leaving
		// layerCount at 4.
		if (layerCount == textureIds.length) {
			Logger.log("Too many texture layers: at most " + textureIds.length + " are supported!", 0);
			return;
		}

		textureIds[layerCount] = textureId;
		modes[layerCount] = mode;
		firstU[layerCount] = u0;
		firstV[layerCount] = v0;
		secondU[layerCount] = u1;
		secondV[layerCount] = v1;
		thirdU[layerCount] = u2;
		thirdV[layerCount] = v2;
		layerCount++;
	}
}
