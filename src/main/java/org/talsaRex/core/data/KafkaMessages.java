/*
 * Fixed message strings naming platform events: frame opening and moving, plugin start and
 * finished state loading.
 */
package org.talsaRex.core.data;

public interface KafkaMessages {
	
	public final static String PLUGINFRAME_OPENED = "Platform: internalPluginFrame opened";
	public final static String PERSISTENT_STATE_LOAD_FINISHED = "Platform: persistent state load finished";
	public final static String PLUGIN_FRAME_MOVED = "Platform: internalPluginFrame moved";
	public final static String RUNNABLE_PLUGIN_STARTED = "Platform: runnablePlugin started";

}
