/*
 * A single shared registry that gives textures ids in the order they are added: the first gets 0,
 * the next 1.
 */
package engine.graphics.core;

import java.util.ArrayList;

/**
 * the one manager that gives each texture its id.
 */
public class TextureManager {

	private static final TextureManager instance = new TextureManager();

	private ArrayList<Texture> textures = new ArrayList<>();

	public static TextureManager getInstance() {
		return instance;
	}

	public int addTexture(Texture texture) {
		textures.add(texture);
		// The id is the list index; nothing here removes entries, so ids stay valid.
		return textures.size() - 1;
	}

	/**
	 * the texture with this id, or null for an id that was never given.
	 */
	public Texture getTextureById(int id) {
		// Negative or past-the-end ids give null instead of throwing.
		return id >= 0 && id < textures.size() ? textures.get(id) : null;
	}
}
