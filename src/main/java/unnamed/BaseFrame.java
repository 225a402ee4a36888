package unnamed;

import javax.swing.JFrame;

/**
 * A titled window of the module.
 */
public class BaseFrame extends JFrame {
	/**
	 * JFrame is Serializable, so a fixed version is declared.
	 */
	private static final long serialVersionUID = 1L;

	public BaseFrame(String title) {
		super(title);
	}
}
