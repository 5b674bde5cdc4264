package com.loginradius.sdk.models;

/**
 * Plain stand-in for the LoginRadius SDK's provider model (a sign-in service is not rebuilt): one
 * social network that the app configuration offers.
 */
public class Provider {

    public String Name;

    public Provider(String name) {
        Name = name;
    }

    /**
     * The provider with the given name (case ignored) among the providers, or null.
     */
    public static Provider findByName(String name, Provider[] providers) {
        if (name == null || providers == null) {
            return null;
        }
        for (Provider provider : providers) {
            if (name.equalsIgnoreCase(provider.Name)) {
                return provider;
            }
        }
        return null;
    }
}
