/*
 * Stand-in for the sprite engine of the chat client that loads this module: a move, fade or clip of a sprite.
 * The stand-in applies a step at once; its duration is kept.
 */
package ani;

import java.awt.Point;
import java.awt.Rectangle;

public class AnimationStep {
	public int duration;
	/** Where the sprite goes; null keeps it where it is. */
	public Point position;
	public int opacity = 255;
	public Rectangle clip;
	/** Takes the sprite off its stage after the step. */
	public boolean remove;

	protected AnimationStep() {
	}

	public AnimationStep(int x, int y) {
		position = new Point(x, y);
	}

	public AnimationStep(int duration, int x, int y) {
		this(x, y);
		this.duration = duration;
	}

	public AnimationStep(int duration, int x, int y, int opacity) {
		this(duration, x, y);
		this.opacity = opacity;
	}

	public AnimationStep(int duration, int x, int y, int opacity, boolean remove) {
		this(duration, x, y, opacity);
		this.remove = remove;
	}

	public AnimationStep(int x, int y, Rectangle clip) {
		this(x, y);
		this.clip = clip;
	}
}
