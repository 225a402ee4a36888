package unnamed;

/**
 * A text panel sprite that takes room in the chat window's layout when its height is above 0.
 */
public interface LayoutItem {
}
