/*
 * Calls each event method of ProjectXNPlusAPI and checks the stored rows: which calls are dropped,
 * which group each row lands in and how its JSON is laid out. Keys the SDK knows are lifted to the
 * top level of the event, and all other keys stay under extra_event_map. The asserted lists follow
 * the order of the calls, so reordering calls in a test changes what is expected.
 */
package com.quatatec.plus.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.SystemClock;

import com.quatatec.plus.statistic.core.DeviceInfoManager;
import com.quatatec.plus.statistic.db.bean.XNDBEventBean;
import com.quatatec.plus.statistic.plus.ProjectXNPlusAPI;
import com.quatatec.plus.statistic.utils.XNPermissionType;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;

/**
 * The event API of ProjectXNPlusAPI. With no uuid yet every event is only stored: immediate ones
 * under virtualUrl "1", the ones that wait for a batch under "2".
 */
public class EventApiTest extends SdkTestBase {

    final ProjectXNPlusAPI api = ProjectXNPlusAPI.getInstance();

    @Test
    public void adEventsAreImmediateAndNeedAMap() throws Exception {
        // The first four calls carry filled maps and are expected to be stored. The last four pass
        // null or an empty map and must leave no row.
        api.onAdRequest(map("ad_id", "a1", "slot", "home"));
        api.onAdRequestResult(map("request_result", "ok"));
        api.onAdShow(map("ad_id", "a1"));
        api.onAdClick(map("ad_id", "a1"));
        api.onAdShow(null);
        api.onAdClick(new HashMap<>());
        api.onAdRequest(new HashMap<>());
        api.onAdRequestResult(null);

        // Four codes in call order, all in immediate group "1".
        assertEquals(List.of("ad_request", "ad_request_result", "ad_show", "ad_click"), codes("1"));
        JSONObject request = event("1", "ad_request");
        assertEquals("advert", request.getString("event_type"));
        // ad_id is a known key and stands at the top level, while slot stays under
        // extra_event_map.
        assertEquals("a1", request.getString("ad_id"));
        assertEquals("home", request.getJSONObject("extra_event_map").getString("slot"));
    }

    @Test
    public void adBusinessNeedsNameAndCode() throws Exception {
        // An empty event name and a null event code each drop the call, so only the third call is
        // stored.
        api.onAdBusiness("", "reward_done", "reward", map("coins", 5));
        api.onAdBusiness("reward", null, "reward", map("coins", 5));
        api.onAdBusiness("reward", "reward_done", "reward video", map("coins", 5));

        // Unlike the other ad events, business events are stored in batch group "2".
        assertEquals(List.of("reward_done"), codes("2"));
        JSONObject business = event("2", "reward_done");
        // event_type is expected to hold the first argument and event_name the third,
        // business_type argument.
        assertEquals("reward", business.getString("event_type"));
        assertEquals("reward video", business.getString("event_name"));
    }

    @Test
    public void pageAndCustomEvents() throws Exception {
        // The first five calls have codes and are stored even with a null map. The last five pass
        // an empty or null code and are dropped.
        api.onSlide("swipe_left", map("page", "shop"));
        api.onClick("buy", null);
        api.onShow("shop_page", null);
        api.onCustom("level_up", map("level", 3));
        api.onRealTime("boss_fight", null);
        api.onSlide("", null);
        api.onClick(null, null);
        api.onShow("", null);
        api.onCustom("", map("level", 3));
        api.onRealTime(null, null);

        assertEquals(List.of("swipe_left", "buy", "shop_page", "level_up"), codes("2"));
        // real_time goes to the immediate group and the other four go to group "2".
        assertEquals(List.of("boss_fight"), codes("1"));
        assertEquals("slide", event("2", "swipe_left").getString("event_type"));
        assertEquals("real_time", event("1", "boss_fight").getString("event_type"));
        // A null map still gives an extra_event_map, only an empty one.
        assertEquals(0, event("1", "boss_fight").getJSONObject("extra_event_map").length());
    }

    @Test
    public void accountAndPaymentEventsAreImmediate() throws Exception {
        // Login, register and pay success are all stored in immediate group "1", even with a null
        // map.
        api.onLogin(map("user", "u1"));
        api.onRegister(null);
        api.onPaySuccess(9.5f, null);

        assertEquals(List.of("login", "register", "pay_success"), codes("1"));
        assertEquals("登录", event("1", "login").getString("event_name"));
        // The float 9.5 lands under pay_success_amount in extra_event_map; 9.5 is exact in binary,
        // so the delta can be 0.
        assertEquals(9.5, event("1", "pay_success").getJSONObject("extra_event_map").getDouble("pay_success_amount"), 0);
    }

    @Test
    public void knownKeysStandAtTheTopAndOthersUnderTheExtraMap() throws Exception {
        // page_id and gold_number are known keys, while skin is not.
        api.onCustom("shop", map("page_id", "p1", "gold_number", 5, "skin", "red"));

        JSONObject event = event("2", "shop");
        assertEquals("p1", event.getString("page_id"));
        assertEquals(5, event.getInt("gold_number"));
        // Each key lives in one place only: known keys at the top level, all others under
        // extra_event_map.
        assertFalse(event.has("skin"));
        JSONObject extra = event.getJSONObject("extra_event_map");
        assertEquals("red", extra.getString("skin"));
        assertFalse(extra.has("page_id"));
    }

    @Test
    public void grantEventsInTheirThreeForms() throws Exception {
        // The caller's map also sets permission, and the permission type argument is expected to
        // replace it.
        HashMap<String, Object> callerMap = map("screen", "start", "permission", "mine");
        api.onGrand(XNPermissionType.STORAGE, false, callerMap);
        // No network type has been read before the phone-state permission is granted.
        assertNull(DeviceInfoManager.getInstance().getDeviceInfo().networkType);

        // Granting READ_PHONE_STATE and reporting it as granted is expected to fill in the network
        // type.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        api.onGrand(XNPermissionType.PHONE_STATE, true);
        assertNotNull(DeviceInfoManager.getInstance().getDeviceInfo().networkType);
        // The map-only form stores the permission keys of the map as given.
        api.onGrand(map("permission", "camera", "permission_result", "1"));

        // All three forms land in immediate group "1", in call order.
        List<XNDBEventBean> grants = rows("1");
        assertEquals(3, grants.size());
        JSONObject storage = new JSONObject(grants.get(0).getEvent());
        assertEquals("app_grant", storage.getString("event_code"));
        assertEquals(XNPermissionType.STORAGE.getPermissionsType(), storage.getString("permission"));
        // A result of false is stored as the string "0", and true as "1".
        assertEquals("0", storage.getString("permission_result"));
        JSONObject extra = storage.getJSONObject("extra_event_map");
        assertEquals(XNPermissionType.STORAGE.getPermissionsDescription(), extra.getString("permission_description"));
        // The caller's own keys are kept next to the permission description.
        assertEquals("start", extra.getString("screen"));
        JSONObject phone = new JSONObject(grants.get(1).getEvent());
        assertEquals(XNPermissionType.PHONE_STATE.getPermissionsType(), phone.getString("permission"));
        assertEquals("1", phone.getString("permission_result"));
        assertEquals("camera", new JSONObject(grants.get(2).getEvent()).getString("permission"));
    }

    @Test
    public void pageBrowseTimeAndModuleLoadingTime() throws Exception {
        // SystemClock.sleep moves Robolectric's clock rather than real time, which is why the
        // durations below can be asserted exactly.
        api.onViewPageStart("shop");
        api.onMonitorStart("shop");
        SystemClock.sleep(1500);
        // The monitor ends 1500 ms after its start, so loading_time is 1500.
        api.onMonitorEnd("shop", null);
        SystemClock.sleep(500);
        // The page ends after 1500 + 500 = 2000 ms, so browse_time is 2000.
        api.onViewPageEnd("shop", "home", map("tab", "skins"));
        // A second end for the same page has no start left and gives browse_time 0.
        api.onViewPageEnd("shop", "home", null);
        // An empty module name is dropped, which leaves three rows.
        api.onMonitorEnd("", null);

        List<XNDBEventBean> stored = rows("2");
        assertEquals(3, stored.size());
        JSONObject monitor = new JSONObject(stored.get(0).getEvent());
        assertEquals("monitor_end", monitor.getString("event_code"));
        assertEquals("shop", monitor.getString("module_id"));
        assertEquals(1500, monitor.getLong("loading_time"));
        JSONObject page = new JSONObject(stored.get(1).getEvent());
        assertEquals("page_end", page.getString("event_code"));
        assertEquals("shop", page.getString("page_id"));
        assertEquals("home", page.getString("source_page_id"));
        assertEquals(2000, page.getLong("browse_time"));
        assertEquals(0, new JSONObject(stored.get(2).getEvent()).getLong("browse_time"));
        assertTrue(new JSONObject(stored.get(1).getEvent()).getJSONObject("extra_event_map").has("tab"));
    }
}
