/*
 * Checks that DefaultMapManager downloads the hotspots inside a latitude/longitude box and hands
 * them to the callback as one list, compared here as ID, coordinates and tid/bid per hotspot.
 */
package com.torsarix.cm.lib.core.managers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torsarix.cm.lib.core.beans.Hotspot;
import com.torsarix.cm.lib.core.beans.HotspotArea;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** The older hotspot source (getNodes, stubs/server/hotspotnodes.py) through DefaultMapManager. */
@RunWith(RobolectricTestRunner.class)
public class DefaultMapManagerTest {

	@Test
	public void theHotspotsOfASmallAreaArriveOnTheCallback() throws Exception {
		final List<List<Hotspot>> delivered = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the download runs at once, on this thread
		new DefaultMapManager(RuntimeEnvironment.getApplication()).getHotspots(
				new HotspotArea(40.4170, -3.7040, 40.4150, -3.7085), delivered::add);
		// Idling the main looper runs the task's result step, which calls delivered::add;
		// delivered.get(0) throws if the callback never ran.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> hotspots = new ArrayList<>();
		for (Hotspot hotspot : delivered.get(0)) {
			hotspots.add(hotspot.getID() + " " + hotspot.getLatitude() + "," + hotspot.getLongitude()
					+ " " + hotspot.getTid() + "/" + hotspot.getBid());
		}
		// The inactive hotspot aa-bb-cc-00-00-06 inside the area is left out.
		assertEquals(List.of("aa-bb-cc-00-00-02 40.4165,-3.7042 4/601", "aa-bb-cc-00-00-04 40.4158,-3.7069 4/1001",
				"aa-bb-cc-00-00-05 40.4152,-3.708 4/1101"), hotspots);
	}
}
