/*
 * Room access to xn_events that stores one event, reads all rows of one virtualUrl group and
 * deletes a batch of rows.
 */
package com.quatatec.plus.statistic.db.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import com.quatatec.plus.statistic.db.bean.XNDBEventBean;

import java.util.List;

@Dao
public interface XNDBEventDao {

    @Insert
    void insert(XNDBEventBean bean);

    @Query("SELECT * FROM xn_events WHERE virtualUrl = :virtualUrl")
    List<XNDBEventBean> queryEvents(String virtualUrl);

    /**
     * Room deletes by primary key, so pass beans that carry their stored id, such as those from
     * queryEvents.
     */
    @Delete
    void delete(List<XNDBEventBean> beans);
}
