package jp.quatenex.common.android.billing;

import jp.quatenex.common.android.billing.google.BillingManagerGooglePlugin;

/**
 * The payment gateways (stores) the library can bill through.
 */
public enum PG {
    GOOGLE(new BillingManagerGooglePlugin());

    private final BillingManagerPlugin plugin;

    PG(BillingManagerPlugin plugin) {
        this.plugin = plugin;
    }

    public BillingManagerPlugin getPlugin() {
        return plugin;
    }
}
