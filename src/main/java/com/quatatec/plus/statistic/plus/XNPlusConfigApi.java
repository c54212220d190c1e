/*
 * Singleton configuration entry point that writes caller settings into shared state read
 * elsewhere: the core DeviceInfo held by DeviceInfoManager, the info.DeviceInfo and AppParams
 * holders, the AddParametersRegistry callback list and the manager's upload address list. Every
 * setter except setDebug returns this, so calls can be chained. Start-up happens either through
 * build(application) in one step, or through preInit(application) early and init() later. Both
 * paths set enabled before device information is collected.
 */
package com.quatatec.plus.statistic.plus;

import android.app.Application;

import com.quatatec.plus.statistic.bean.XNUrlBean;
import com.quatatec.plus.statistic.core.DeviceInfo;
import com.quatatec.plus.statistic.core.DeviceInfoManager;
import com.quatatec.plus.statistic.info.DeviceInfo.Holder;
import com.quatatec.plus.statistic.observer.AddParametersCallBack;
import com.quatatec.plus.statistic.params.AppParams;
import com.quatatec.plus.statistic.registry.AddParametersRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public final class XNPlusConfigApi {

    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built instance
     * to other threads.
     */
    public static volatile XNPlusConfigApi sInstance;

    /**
     * 获取 {@link DeviceInfo} 信息
     */
    private DeviceInfo getConfigInfo() {
        // Each setter that targets the core DeviceInfo goes through this lookup, so values land on
        // whatever object the manager holds at call time.
        return DeviceInfoManager.getInstance()
                .getDeviceInfo();
    }

    /**
     * 获取 {@link XNPlusConfigApi} 实例
     */
    public static XNPlusConfigApi getInstance() {
        if (sInstance == null) {
            synchronized (XNPlusConfigApi.class) {
                if (sInstance == null) {
                    sInstance = new XNPlusConfigApi();
                }
            }
        }
        return sInstance;
    }

    /**
     * 预初始化，只传入 Application，不采集设备信息
     *
     * @param mApplication 传入 Application 对象
     */
    public void preInit(Application mApplication) {
        // A null Application makes this a no-op, and device information is not collected here in
        // either case; init() does that later.
        if (mApplication == null) {
            return;
        }
        DeviceInfoManager.getInstance()
                .init(mApplication);
    }

    /**
     * 传入 Application 并完成初始化
     */
    public void build(Application mApplication) {
        if (mApplication == null) {
            return;
        }
        // enabled is set before the manager initialises and collects device data, so the flag is
        // already true when collection starts; EventTimer's upload loop checks this same flag
        // before sending.
        DeviceInfo devInfo = this.getConfigInfo();
        devInfo.enabled = true;
        DeviceInfoManager.getInstance()
                .init(mApplication)
                .collectDeviceInfo();
    }

    /**
     * 在 preInit() 之后完成初始化
     */
    public void init() {
        // Takes no Application and relies on an earlier preInit having initialised the manager.
        DeviceInfo devInfo = this.getConfigInfo();
        devInfo.enabled = true;
        DeviceInfoManager.getInstance().collectDeviceInfo();
    }

    /**
     * 设置产品UA
     *
     * @param ua
     * @return 配置管理类
     */
    public XNPlusConfigApi setUa(String ua) {
        DeviceInfo devInfo = this.getConfigInfo();
        devInfo.ua = ua;
        return this;
    }

    /**
     * 设置用户Id
     *
     * @param userId
     * @return 配置管理类
     */
    public XNPlusConfigApi setUserId(String userId) {
        DeviceInfo devInfo = this.getConfigInfo();
        devInfo.userId = userId;
        return this;
    }

    /**
     * 设置上报的xnid
     *
     * @param xnid 用户的xnid
     */
    public XNPlusConfigApi setXnid(String xnid) {
        // xnid goes to the info.DeviceInfo holder, not to the core DeviceInfo that ua and userId
        // use.
        Holder.instance.xnid = xnid;
        return this;
    }

    /**
     * 设置调试模式
     */
    public void setDebug(boolean enable) {
        // Logger copies this flag into its own field when the Logger class is first initialised.
        AppParams.Holder.instance.debug = enable;
    }

    /**
     * 设置自定义appId
     *
     * @param appId
     * @return 配置管理类
     */
    public XNPlusConfigApi setAppId(String appId) {
        AppParams.Holder.instance.appId = appId;
        return this;
    }

    /**
     * 设置使用方产品名称
     *
     * @param productName
     * @return 配置管理类
     */
    public XNPlusConfigApi setProductName(String productName) {
        AppParams.Holder.instance.productName = productName;
        return this;
    }

    /**
     * 设置使用方的市场/渠道
     *
     * @param marketName
     * @return 配置管理类
     */
    public XNPlusConfigApi setMarketName(String marketName) {
        AppParams.Holder.instance.marketName = marketName;
        return this;
    }

    /**
     * 设置上报-纬度
     *
     * @param latitude 纬度信息
     * @return 配置管理类
     */
    public XNPlusConfigApi setLatitude(String latitude) {
        DeviceInfo devInfo = this.getConfigInfo();
        devInfo.latitude = latitude;
        return this;
    }

    /**
     * 设置上报-经度
     *
     * @param longitude 经度信息
     * @return 配置管理类
     */
    public XNPlusConfigApi setLongitude(String longitude) {
        DeviceInfo devInfo = this.getConfigInfo();
        devInfo.longitude = longitude;
        return this;
    }

    /**
     * 设置自定义参数拦截器，拦截器提供额外参数；同一个拦截器只添加一次
     *
     * @param callBack 拦截器
     * @return 配置管理类
     */
    public XNPlusConfigApi setAddParametersCallBack(AddParametersCallBack callBack) {
        AddParametersRegistry registry = AddParametersRegistry.getInstance();
        if (callBack != null) {
            // A callback already in the list, matched by contains and so by its equals, is not
            // added again. The list is created on first use, and a null callback leaves the
            // registry untouched.
            List<AddParametersCallBack> callBacks = registry.callBacks;
            if (callBacks != null) {
                if (callBacks.contains(callBack)) {
                    return this;
                }
            } else {
                registry.callBacks = new ArrayList<>();
            }
            registry.callBacks.add(callBack);
        }
        return this;
    }

    /**
     * 设置不采集的页面黑名单
     *
     * @param blacklistClasses
     */
    public XNPlusConfigApi setBlacklistActivity(List<Class> blacklistClasses) {
        DeviceInfo devInfo = this.getConfigInfo();
        // The caller's list is stored as given and replaces any earlier blacklist.
        devInfo.excludedClasses = blacklistClasses;
        return this;
    }

    /**
     * 设置上报地址模式，先清空已有地址
     */
    public XNPlusConfigApi setUploadUrlMode(XNPlusUploadMode mUploadMode) {
        DeviceInfoManager manager = DeviceInfoManager.getInstance();
        Vector<XNUrlBean> urlBeans = manager.urlBeans;
        // Existing addresses are cleared first, so each call leaves at most one address. Any mode
        // other than MODE_DEBUG or MODE_RELEASE, including null, leaves the list empty, or null if
        // it was never created.
        if (urlBeans != null && urlBeans.size() > 0) {
            manager.urlBeans.clear();
        }
        if (mUploadMode == XNPlusUploadMode.MODE_DEBUG) {
            //调试模式
            // The debug endpoint uses plain http, the release endpoint uses https.
            XNUrlBean urlBean = new XNUrlBean(XNPlusTag.TAG_BIG_DATA.getTag(), "http://test.stats.example");

            // The list is created here because the clear step above skips a null list.
            if (manager.urlBeans == null) {
                manager.urlBeans = new Vector<XNUrlBean>();
            }

            manager.urlBeans
                    .add(urlBean);
        } else if (mUploadMode == XNPlusUploadMode.MODE_RELEASE) {
            //正式上报
            XNUrlBean urlBean = new XNUrlBean(XNPlusTag.TAG_BIG_DATA.getTag(), "https://stats.example");
            if (manager.urlBeans == null) {
                manager.urlBeans = new Vector<XNUrlBean>();
            }

            manager.urlBeans
                    .add(urlBean);
        }
        return this;
    }

}
