/*
 * Declares the Room database that stores XNDBEventBean rows in the file named by DB_NAME and
 * exposes their DAO. getInstance builds one shared instance on first use, from the application
 * held by DeviceInfoManager, so that application is read at the first call.
 */
package com.quatatec.plus.statistic.db.database;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.quatatec.plus.statistic.db.bean.XNDBEventBean;
import com.quatatec.plus.statistic.db.dao.XNDBEventDao;
import com.quatatec.plus.statistic.core.DeviceInfoManager;

/**
 * 数据库
 *
 */
@Database(entities = {XNDBEventBean.class}, version = 1, exportSchema = false)
public abstract class XNDBEventDatabase extends RoomDatabase {

    /**
     *  数据库名称
     */
    public static final String DB_NAME = "NiuDataEventsBean.db";

    /**
     * 抽象获取Dao实例
     *
     * @return 数据库操作方法
     */
    public abstract XNDBEventDao getXNEventsDao();

    /**
     * 单例
     */
    public static volatile XNDBEventDatabase instance;


    /**
     * 双重检查锁
     *
     * @return {@link XNDBEventDatabase}
     */
    public static XNDBEventDatabase getInstance() {
        // The check outside the lock lets later calls return without locking. The second check
        // inside the lock stops two threads that both saw null from each building a database.
        if (instance == null) {
            synchronized (XNDBEventDatabase.class) {
                if (instance == null) {
                    // allowMainThreadQueries lets DAO calls run on the UI thread without Room
                    // rejecting them. The volatile field makes the fully built instance visible to
                    // other threads.
                    instance = Room.databaseBuilder(DeviceInfoManager.getInstance().application,
                            XNDBEventDatabase.class, DB_NAME)
                            .allowMainThreadQueries()  //允许在主线程进行数据操作
                            .build();
                }
            }
        }
        return instance;
    }
}
