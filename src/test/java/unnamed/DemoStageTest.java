/*
 * Tests the demo stage added to a chat window's text panel. At first MI0 is idle, MI1 is animating
 * and MI14 stands at 250,250. One paint gives MI0 a 5000 ms step to a point inside the stage,
 * while MI14 does not move. Clicking MI0 posts its number through the server, which the log shows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ani.Sprite;

import base.GroupFrame;
import base.module.Server;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import org.junit.Test;

public class DemoStageTest {

	@Test
	public void figuresWanderOnEachPaintAndSayTheirNumberWhenClicked() throws Exception {
		final Server server = new Server("Gast");
		final GroupFrame channel = new GroupFrame(server, "Lobby");
		final DemoStage[] demo = new DemoStage[1];
		Host.onEdt(new Runnable() {
			@Override
			public void run() {
				demo[0] = new DemoStage(channel, server, new Hashtable<String, Object>());
				channel.getTextPanel().addSprite(demo[0]);
			}
		});
		AnimatedSprite first = (AnimatedSprite) demo[0].stage.getSprite("MI0");
		AnimatedSprite last = (AnimatedSprite) demo[0].stage.getSprite("MI14");
		assertEquals(new Point(250, 250), last.getLocationOnStage());
		assertFalse(first.isAnimationRunning());
		assertTrue(((AnimatedSprite) demo[0].stage.getSprite("MI1")).isAnimationRunning());

		Host.onEdt(new Runnable() {
			@Override
			public void run() {
				// A 1 by 1 image only supplies a Graphics; one paint is enough to start the idle
				// figure's next step.
				demo[0].stage.paint(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics());
			}
		});
		assertTrue(first.isAnimationRunning());
		assertEquals(5000, first.getCurrentAnimationStep().duration);
		assertTrue(new Rectangle(demo[0].stage.getSize()).contains(first.getLocationOnStage()));
		assertEquals(new Point(250, 250), last.getLocationOnStage());

		Sprite s = first;
		// Clicks the centre of MI0, which speaks as number 1, so the ids count from 0 and the
		// spoken numbers from 1.
		Host.click(demo[0].stage, (int) s.getBounds().getCenterX(), (int) s.getBounds().getCenterY(), Host.LEFT);
		assertTrue(server.log.contains("/postMsg Huhu! Ich bin Nummer 1 ..."));
	}
}
