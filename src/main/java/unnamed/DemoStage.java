/*
 * Builds a demo stage holding 15 clickable animated sprites and keeps them moving. The constructor
 * gives each sprite a random first step and a move step whose first argument is staggered by
 * index. Before each paint, any sprite whose animation has stopped gets a new step towards a
 * random point inside the stage.
 */
package unnamed;

import ani.AnimationStep;

import base.module.Channel;
import base.module.Server;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.image.ImageObserver;
import java.util.Hashtable;

public class DemoStage extends ChatModuleBase {

	/**
	 * Filled completely in the constructor, so beforePaint can use every slot without a null
	 * check.
	 */
	private AnimatedSprite[] sprites = new AnimatedSprite[15];

	public DemoStage(Channel c, Server s, Hashtable params) {
		super(c, s, c.getTextPanel(), params, 0);
		stage.addActionListener(this);

		for (int i = 0; i < sprites.length; ++i) {
			AnimatedSprite man = new AnimatedSprite(0, "MI" + i, "pics",
					new String[] { "sm_abo_11-10_officespin.gif" },
					new String[] { "sm_abo_11-10_officespin...freeze.gif" }, s);
			// Both arguments fall in -1000..999.
			man.addAnimationStep(new AnimationStep(random.nextInt(2000) - 1000, random.nextInt(2000) - 1000));
			// The first argument grows by 1000 per sprite, so sprite 0 gets 0 and sprite 14 gets
			// 14000.
			man.addAnimationStep(new DelayedMoveStep(i * 1000, 250, 250));
			man.setClip(new Rectangle(20, 12, 22, 35));
			// The number shown is one-based, 1 to 15, while the array index starts at 0.
			man.setClickFunction("/postMsg Huhu! Ich bin Nummer " + (i + 1) + " ...");
			stage.addSprite(man);
			sprites[i] = man;
		}
	}

	public void onResize(int width, int height, int oldWidth, int oldHeight) {

	}

	public void onBackground(Graphics g, int width, int height, ImageObserver observer) {

	}

	public void beforePaint(Graphics g, int width, int height, ImageObserver observer) {
		for (int i = 0; i < sprites.length; ++i) {
			if (!sprites[i].isAnimationRunning()) {
				// Random.nextInt needs a positive bound, so the stage must be at least one pixel
				// wide and high here.
				sprites[i].addAnimationStep(new AnimationStep(5000, random.nextInt(stage.getWidth()),
						random.nextInt(stage.getHeight())));
			}
		}
	}

	public void afterPaint(Graphics g, int width, int height, ImageObserver observer) {

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
	}

	public String getName() {
		return "Demo";
	}
}
