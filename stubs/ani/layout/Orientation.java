/* Stand-in for the sprite engine of the chat client that loads this module: a direction of layout. */
package ani.layout;

public enum Orientation {
	Horizontal
}
