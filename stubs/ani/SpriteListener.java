/* Stand-in for the sprite engine of the chat client that loads this module: told of sprites added to and removed from a stage. */
package ani;

public interface SpriteListener {
	void spriteAdded(Sprite sprite);

	void spriteRemoved(Sprite sprite);
}
