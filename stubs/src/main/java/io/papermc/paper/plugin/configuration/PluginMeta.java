// Stand-in for Paper (not served here): only what LCodePhantom calls.
package io.papermc.paper.plugin.configuration;

import java.util.List;

/** What a plug-in's plugin.yml says of it. */
public record PluginMeta(String getName, String getVersion, String getMainClass, List<String> commands,
                         List<String> softDepend) { }
