// Stand-in Paper server (not served here): the host's own running part.
package standin;

/** The stand-in plug-ins a start may name (--with=NAME,...). */
public final class StandInPlugins {
    private StandInPlugins() { }

    public static void add(Host host, String name) {
        throw new IllegalArgumentException("No stand-in plug-in named " + name);
    }
}
