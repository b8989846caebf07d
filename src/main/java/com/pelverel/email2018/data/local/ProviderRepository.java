/*
 * Loads the list of mail provider settings from the providers.json asset, or from the
 * DefaultProviders.JSON string, and matches email addresses to a provider by domain. getInstance
 * creates one shared object on first use, so the asset is read and parsed only once.
 * findProviderForEmail then scans the parsed list and returns the first provider whose domain
 * entry matches, or null when none does.
 */
package com.pelverel.email2018.data.local;

import com.pelverel.email2018.BaseApplication;
import com.pelverel.email2018.data.model.DefaultProviders;
import com.pelverel.email2018.data.model.ProvidersConfig;
import com.pelverel.email2018.util.AssetUtils;

import java.io.IOException;
import java.util.List;

public class ProviderRepository {

    /**
     * Set on the first getInstance call and returned by every later call.
     */
    public static ProviderRepository instance;

    public List<ProvidersConfig.ProviderInfo> providers = null;

    public ProviderRepository() {
        // Built-in provider list is used when the asset cannot be read
        String jsonProvider = DefaultProviders.JSON;
        try {
            jsonProvider = AssetUtils.readAsset(BaseApplication.getInstance(), "providers.json");
        } catch (IOException e) {
            e.printStackTrace();
        }
        ProvidersConfig providersConfig = new com.google.gson.Gson().fromJson(jsonProvider, ProvidersConfig.class);
        // findProviderForEmail iterates this list directly.
        providers = providersConfig.getProviders();
    }

    public static ProviderRepository getInstance() {
        if (instance == null) {
            instance = new ProviderRepository();
        }
        return instance;
    }

    public ProvidersConfig.ProviderInfo findProviderForEmail(String email) {
        String emailDomain = email.substring(email.indexOf("@") + 1);

        for (ProvidersConfig.ProviderInfo provider : providers) {
            // Providers with no domain list are skipped rather than causing a failure.
            if (provider.domains == null) {
                continue;
            }
            for (int i = 0; i < provider.domains.size(); i++) {
                // A domain entry matches when it equals the email domain after backslashes are
                // removed. The first provider in list order wins.
                if (provider.domains.get(i).replace("\\", "").equals(emailDomain)) {
                    return provider;
                }
            }
        }
        // No provider listed the domain.
        return null;
    }
}
