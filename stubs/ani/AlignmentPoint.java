/* Stand-in for the sprite engine of the chat client that loads this module: the point of a sprite that its position gives. */
package ani;

public enum AlignmentPoint {
	TOP_LEFT, BOTTOM_LEFT, BOTTOM_RIGHT
}
