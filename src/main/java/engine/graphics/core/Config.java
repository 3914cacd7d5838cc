/*
 * Static, mutable settings shared by every world and object, so a change applies to every later
 * read.
 */
package engine.graphics.core;

/**
 * the engine's settings, read where they are used.
 */
public class Config {

	public static int maxChildren = 8;
	/**
	 * Also sizes the per-layer arrays of TextureInfo and, less one, the number of further layers
	 * PolygonData makes.
	 */
	public static int maxTextureLayers = 4;
	public static float nearPlane = 1f;
	public static float farPlane = 1000f;
	public static boolean sortByTexture = true;
	public static boolean detectSingleTextureSet = true;
	public static boolean animateOnBuild = true;
	// a light farther than this is dropped; -1 keeps every light
	public static float lightDiscardDistance = -1f;
	// a light's negative attenuation other than -1 is replaced by defaultAttenuation when on
	public static boolean useDefaultAttenuation = false;
	public static float defaultAttenuation = -1f;
}
