/* Stand-in for the chat client that loads this module: told when a module is loaded into a window. */
package base;

import base.module.Channel;
import base.module.Module;

public interface ModuleListener {
	void moduleLoaded(Channel channel, Module module);
}
