/*
 * Looks up the Google advertising ID through Play services and stores it both in the shared
 * DeviceInfo and in the process MMKV store under "xn_sp_gaid". The caller supplies the Context at
 * construction and runs this Runnable. AdvertisingIdClient.getAdvertisingIdInfo blocks and throws
 * when called on the main thread, so run has to execute on a background thread. A failure of any
 * kind is logged and leaves both stored values as they were.
 */
package com.quatatec.plus.statistic.device;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.quatatec.plus.statistic.info.DeviceInfo;
import com.quatatec.plus.statistic.util.Logger;

import java.io.IOException;

/**
 * <pre>
 *     @Description : 获取GAID
 * </pre>
 */
public final class GaidFetcher implements Runnable {

    public final Context context;

    public GaidFetcher(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            // A null info writes "" instead of skipping, which overwrites any earlier value in
            // both places.
            String gaid = adInfo != null ? adInfo.getId() : "";
            DeviceInfo.Holder.instance.gaid = gaid;
            DeviceUtils.getProcessKv().encode("xn_sp_gaid", gaid);
            Logger.warn("获取Gaid:" + gaid);
        } catch (IOException e) {
            Logger.error("Gaid IOException--------" + e.getMessage());
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            Logger.error("Gaid GooglePlayServicesNotAvailableException--------" + e.getMessage());
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            Logger.error("Gaid GooglePlayServicesRepairableException--------" + e.getMessage());
            e.printStackTrace();
        } catch (RuntimeException e) {
            Logger.error("Gaid RuntimeException--------" + e.getMessage());
        } catch (Exception e) {
            Logger.error("Gaid Exception--------" + e.getMessage());
        } catch (Throwable e) {
            Logger.error("Gaid Throwable--------" + e.getMessage());
        }
    }
}
