/*
 * Stand-in for the configuration of the older statistics library (NiuDataAPI), which is not served.
 * Each setter keeps its value and returns this.
 */
package com.quatatec.statistic;

public class Configuration {

    boolean logEnabled = true;
    String businessUrl;
    String serverUrl;
    boolean timelyReport;
    boolean autoLocation;
    String productId;
    String channel;

    public Configuration logClose() {
        logEnabled = false;
        return this;
    }

    public Configuration businessUrl(String businessUrl) {
        this.businessUrl = businessUrl;
        return this;
    }

    public Configuration serverUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        return this;
    }

    public Configuration setTimelyReport(boolean timelyReport) {
        this.timelyReport = timelyReport;
        return this;
    }

    public Configuration setAutoLocation(boolean autoLocation) {
        this.autoLocation = autoLocation;
        return this;
    }

    public Configuration setProductId(String productId) {
        this.productId = productId;
        return this;
    }

    public Configuration channel(String channel) {
        this.channel = channel;
        return this;
    }
}
