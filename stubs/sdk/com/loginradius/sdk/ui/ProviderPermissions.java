package com.loginradius.sdk.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for the LoginRadius SDK's permission list (a sign-in service is not rebuilt):
 * keeps the Facebook permissions asked for.
 */
public class ProviderPermissions {

    private static final List<FB_Permission> _fbPermissions = new ArrayList<FB_Permission>();

    public static void resetPermissions() {
        _fbPermissions.clear();
    }

    public static void addFbPermission(FB_Permission permission) {
        if (!_fbPermissions.contains(permission)) {
            _fbPermissions.add(permission);
        }
    }
}
