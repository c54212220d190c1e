/*
 * Room entity for one stored event row in table xn_events, with the event itself kept as JSON text
 * in event.
 */
package com.quatatec.plus.statistic.db.bean;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * 数据库中的一条埋点
 */
@Entity(tableName = "xn_events")
public class XNDBEventBean {

    /**
     * Room assigns the id on insert because autoGenerate is set, so a new bean keeps the default
     * 0.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;
    /**
     * Group key that XNDBEventDao.queryEvents filters on.
     */
    public String virtualUrl;
    public String eventType;
    public String eventCode;
    public String event;

    public XNDBEventBean(String virtualUrl, String eventType, String eventCode, String event) {
        this.virtualUrl = virtualUrl;
        this.eventType = eventType;
        this.eventCode = eventCode;
        this.event = event;
    }

    public String getEvent() {
        return event;
    }
}
