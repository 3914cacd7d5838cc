package engine.graphics.core;

/**
 * a renderer's cache of a mesh; the engine keeps none yet.
 */
class MeshCache {
}
