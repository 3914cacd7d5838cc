package engine.graphics.core;

import java.io.Serializable;

/**
 * an object's render settings; the engine sets none yet.
 */
public class RenderSettings implements Serializable {
}
