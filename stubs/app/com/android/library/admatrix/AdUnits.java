// Stand-in for the admatrix ad SDK: the ad units a placement is served from.
package com.android.library.admatrix;

public class AdUnits {
    public final String id;

    private AdUnits(String id) {
        this.id = id;
    }

    public static AdUnits create(String id) {
        return new AdUnits(id);
    }

    public static AdUnits fromId(String id) {
        return new AdUnits(id);
    }

    public static AdUnits fromConfig(String config) {
        return new AdUnits(config);
    }

    public static AdUnits parseDialogUnits(String placement) {
        return new AdUnits(placement);
    }

    public static AdUnits parseTriggerUnits(String placement) {
        return new AdUnits(placement);
    }
}
