/* Stand-in for the chat client that loads this module: picks objects. */
package base;

public interface Filter {
	boolean matchesFilter(Object o);
}
