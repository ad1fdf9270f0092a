package com.bytedance.ttgame.core;

/** What a game hands the SDK at its start. */
public class SdkConfig {
    public String appId;
    public String channel;
    public String channelOp;
    /** 0 China, 10 Singapore, 20 USA east. */
    public int serverRegion = 10;
    /** Base URL of the game's account server, e.g. "http://127.0.0.1:8080/". */
    public String accountServerUrl;
    /** Base URL of the pay server. */
    public String payServerUrl;

    public String getAppId() { return appId; }

    public void setAppId(String appId) { this.appId = appId; }

    public String getChannel() { return channel; }

    public void setChannel(String channel) { this.channel = channel; }

    public String getChannelOp() { return channelOp; }

    public void setChannelOp(String channelOp) { this.channelOp = channelOp; }

    public int getServerRegion() { return serverRegion; }

    public void setServerRegion(int serverRegion) { this.serverRegion = serverRegion; }

    public String getAccountServerUrl() { return accountServerUrl; }

    public void setAccountServerUrl(String accountServerUrl) { this.accountServerUrl = accountServerUrl; }

    public String getPayServerUrl() { return payServerUrl; }

    public void setPayServerUrl(String payServerUrl) { this.payServerUrl = payServerUrl; }
}
