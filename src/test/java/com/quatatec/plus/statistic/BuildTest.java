/*
 * Checks that the SDK runs inside the app under Robolectric. One custom event with an extra key is
 * expected as a single row in batch group "2", keeping its code and carrying the key under
 * extra_event_map.
 */
package com.quatatec.plus.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatatec.plus.statistic.db.bean.XNDBEventBean;
import com.quatatec.plus.statistic.plus.ProjectXNPlusAPI;
import com.telrolin.gplay.doomsdayrider.plugin.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;

public class BuildTest extends SdkTestBase {

    @Test
    public void customEventIsStoredInRoom() throws Exception {
        // Fails early unless Robolectric started the app's own MainActivity as the application.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainActivity);
        HashMap<String, Object> map = new HashMap<>();
        map.put("level", 3);
        ProjectXNPlusAPI.getInstance().onCustom("level_up", map);

        List<XNDBEventBean> rows = rows("2");
        assertEquals(1, rows.size());
        assertEquals("level_up", rows.get(0).eventCode);
        JSONObject event = new JSONObject(rows.get(0).getEvent());
        assertEquals(3, event.getJSONObject("extra_event_map").getInt("level"));
    }
}
