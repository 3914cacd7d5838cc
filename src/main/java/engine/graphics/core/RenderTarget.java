/*
 * The target that World.renderScene hands on to each object's render; it also carries a static API
 * level.
 */
package engine.graphics.core;

/**
 * what a frame is rendered to. The GL drawing of the visibility list is done by the host and
 * not here.
 */
public class RenderTarget {

	public static int apiLevel = 2;
}
