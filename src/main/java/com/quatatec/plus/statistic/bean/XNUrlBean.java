/*
 * Pairs an integer tag with a real-time upload URL. isBigData reports whether the tag equals the
 * integer of XNPlusTag.TAG_BIG_DATA.
 */
package com.quatatec.plus.statistic.bean;

import com.quatatec.plus.statistic.plus.XNPlusTag;

public class XNUrlBean {

    public int tag;
    public String realTimeUrl;

    public XNUrlBean(int tag, String realTimeUrl) {
        this.tag = tag;
        this.realTimeUrl = realTimeUrl;
    }

    public String getRealTimeUrl() {
        return realTimeUrl;
    }

    public int getTag() {
        return tag;
    }

    /**
     * Only the int values are compared, so changing the tag through setTag can change this result.
     */
    public boolean isBigData() {
        return tag == XNPlusTag.TAG_BIG_DATA.getTag();
    }

    public void setRealTimeUrl(String realTimeUrl) {
        this.realTimeUrl = realTimeUrl;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }
}
