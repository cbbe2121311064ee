// Stand-in Paper server (not served here): the host's own running part.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.CommandSender;

/** The server console as a command sender: what it is sent is printed and kept. */
public final class ConsoleSender implements CommandSender {
    private final Host host;
    private final List<String> received = new CopyOnWriteArrayList<>();

    ConsoleSender(Host host) { this.host = host; }

    public List<String> received() { return received; }

    @Override
    public void sendMessage(String message) {
        received.add(message);
        host.out(message);
    }

    @Override
    public void sendMessage(Component message) { sendMessage(PlainTextComponentSerializer.plainText().serialize(message)); }

    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean isOp() { return true; }
}
