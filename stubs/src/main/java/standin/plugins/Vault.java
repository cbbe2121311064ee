// Stand-in for Vault with an economy (not served here): only what LCodePhantom calls.
package standin.plugins;

import java.util.Map;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import standin.StandInPlugins;

/** Registers the economy of its economy.yml as the Economy service. */
public final class Vault extends JavaPlugin {
    /**
     * This economy answers only its name and currency plural and keeps no accounts or balances,
     * unlike a real Vault economy.
     */
    private record StandInEconomy(String getName, String currencyNamePlural) implements Economy { }

    @Override
    public void onEnable() {
        Map<String, Object> data = StandInPlugins.data(this, "economy.yml", """
                # The stand-in economy: its name and the plural name of its currency.
                name: StandInEconomy
                currency-plural: coins
                """);
        getServer().getServicesManager().register(Economy.class, new StandInEconomy(String.valueOf(data.get("name")),
                String.valueOf(data.get("currency-plural"))), this, ServicePriority.Normal);
    }
}
