package engine.graphics.core;

/**
 * a renderer's per-object state; the engine keeps none yet.
 */
class RenderState {
}
