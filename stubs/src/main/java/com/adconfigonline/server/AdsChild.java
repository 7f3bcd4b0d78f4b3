// Stands in for the ad service's AdsChild: one ad placement (unit id, network, type, size, style).
package com.adconfigonline.server;

public class AdsChild {
    private final String adsId, network, adsType, adsSize, layoutStyle, extra1, extra2;

    public AdsChild(String adsId, String network, String adsType, String adsSize, String layoutStyle) {
        this(adsId, network, adsType, adsSize, layoutStyle, "", "");
    }

    public AdsChild(String adsId, String network, String adsType, String adsSize, String layoutStyle, String extra1, String extra2) {
        this.adsId = adsId;
        this.network = network;
        this.adsType = adsType;
        this.adsSize = adsSize;
        this.layoutStyle = layoutStyle;
        this.extra1 = extra1;
        this.extra2 = extra2;
    }

    public String getAdsId() { return adsId; }

    public String getNetwork() { return network; }

    public String getAdsType() { return adsType; }

    public String getAdsSize() { return adsSize; }

    public String getLayoutStyle() { return layoutStyle; }
}
