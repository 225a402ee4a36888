/* Stand-in for the chat client that loads this module: a module the client can load into a window. */
package base.module;

public interface Module {
	String getModuleID();
}
