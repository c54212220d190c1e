/*
 * Upload targets with int ids, of which TAG_BIG_DATA with id 1 is the only one.
 */
package com.quatatec.plus.statistic.plus;

/**
 * 上报目标
 */
public enum XNPlusTag {
    TAG_BIG_DATA(1);

    private final int tag;

    XNPlusTag(int tag) {
        this.tag = tag;
    }

    public int getTag() {
        return tag;
    }
}
