package com.bytedance.ttgame.core;

/** What a game hands the SDK at its start. */
public class SdkConfig {
    public String appId;
    public String channel;
    /** "bsdkintl", the international channel of the default region. */
    public String channelOp = "bsdkintl";
    /** 0 China, 10 Singapore, 20 USA east. */
    public int serverRegion = 10;
    /** Base URL of the game's account server, e.g. "http://127.0.0.1:PORT/". */
    public String accountServerUrl;
    /** Base URL of the pay server. */
    public String payServerUrl;
    /** Where the IPv6 probe routes to, e.g. "::1"; null keeps the address the probe names. */
    public String ipv6ProbeAddress;

    public String getAppId() { return appId; }

    public String getChannel() { return channel; }

    public String getChannelOp() { return channelOp; }

    public int getServerRegion() { return serverRegion; }

    public String getPayServerUrl() { return payServerUrl; }
}
