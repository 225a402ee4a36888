package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * A task that, once run, runs its Runnable a single time on the event queue after its delay.
 */
public class DelayedTask implements Runnable {
	private final long delayMs;
	private final Runnable task;

	public DelayedTask(long delayMs, Runnable task) {
		this.delayMs = delayMs;
		this.task = task;
	}

	@Override
	public void run() {
		// Each run starts a new timer, so running the task twice runs the Runnable twice.
		Timer timer = new Timer((int) delayMs, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				task.run();
			}
		});
		// Without this, the Swing timer would repeat every delayMs.
		timer.setRepeats(false);
		timer.start();
	}
}
