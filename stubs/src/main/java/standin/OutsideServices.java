// Stand-in Paper server (not served here): the host's own running part.
package standin;

/** Stand-ins for the outside services the plug-in calls. */
public final class OutsideServices {
    private OutsideServices() { }

    public static void start(Host host) { }
}
