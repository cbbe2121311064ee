// Stand-in for Vault (not served here): only what LCodePhantom calls.
package net.milkbowl.vault.economy;

/** The economy service an economy plug-in registers with the services manager. */
public interface Economy {
    String getName();

    String currencyNamePlural();
}
