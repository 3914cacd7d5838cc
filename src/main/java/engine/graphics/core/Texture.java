/*
 * A texture entry whose id comes from TextureManager.addTexture.
 */
package engine.graphics.core;

/**
 * a texture known to the TextureManager; it is active once made.
 */
public class Texture {

	boolean active = true;
}
