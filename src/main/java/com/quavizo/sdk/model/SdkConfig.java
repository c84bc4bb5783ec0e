package com.quavizo.sdk.model;

import java.util.List;

/**
 * The SDK's own config: the apps that analytics events go to, in order of preference.
 */
public class SdkConfig {
    private List<String> targetPackageNames;

    public List<String> getTargetPackageNames() {
        return targetPackageNames;
    }

    public void setTargetPackageNames(List<String> targetPackageNames) {
        this.targetPackageNames = targetPackageNames;
    }
}
