// Stand-in for the LuckPerms plug-in (not served here): only what LCodePhantom calls. The API it
// serves is the real one (net.luckperms:api); this class sits in the API's package because only
// that package may register the provider.
package net.luckperms.api;

import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import org.bukkit.plugin.java.JavaPlugin;
import standin.StandInPlugins;

/** Serves the groups of its groups.yml through LuckPermsProvider while enabled. */
public final class LuckPermsStandIn extends JavaPlugin {
    @Override
    public void onEnable() {
        Set<Group> groups = new LinkedHashSet<>();
        for (Object name : (List<?>) StandInPlugins.data(this, "groups.yml", """
                # The permission groups the stand-in LuckPerms has loaded.
                groups: [default, member, vip, moderator, admin]
                """).get("groups")) {
            groups.add(answering(Group.class, "getName", String.valueOf(name)));
        }
        GroupManager manager = answering(GroupManager.class, "getLoadedGroups", groups);
        LuckPermsProvider.register(answering(LuckPerms.class, "getGroupManager", manager));
    }

    @Override
    public void onDisable() { LuckPermsProvider.unregister(); }

    /** An implementation of the interface whose one method called here returns the value; others throw. */
    private static <T> T answering(Class<T> type, String method, Object value) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) ->
                switch (m.getName()) {
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    case "toString" -> type.getSimpleName() + "(" + value + ")";
                    default -> {
                        if (m.getName().equals(method) && m.getParameterCount() == 0) yield value;
                        throw new UnsupportedOperationException(type.getSimpleName() + "." + m.getName() + " is not served here");
                    }
                }));
    }
}
