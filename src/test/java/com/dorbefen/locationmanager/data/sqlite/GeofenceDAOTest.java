/*
 * Checks the SQLite geofence store through its singleton. Each test resets the singletons first,
 * so the DAO taken in setUp is a new one. The tests cover two things: ordering and limits of the
 * radius query, and how create handles invalid and duplicate entries. ids keeps only the
 * identifiers so that results compare as plain lists.
 */
package com.dorbefen.locationmanager.data.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dorbefen.locationmanager.TestSupport;
import com.dorbefen.locationmanager.geofence.TSGeofence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeofenceDAOTest {
    private GeofenceDAO dao;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        dao = GeofenceDAO.getInstance(RuntimeEnvironment.getApplication());
    }

    private List<String> ids(List<TSGeofence> geofences) {
        List<String> ids = new ArrayList<>();
        for (TSGeofence geofence : geofences) {
            ids.add(geofence.identifier);
        }
        return ids;
    }

    @Test
    public void radiusQueryGivesNearestInsideFirstUpToTheLimit() throws Exception {
        // about 111 m, 555 m, 2.2 km north of the point
        dao.create(new JSONArray()
                .put(TestSupport.geofence("far", 45.02, 7.0, 100))
                .put(TestSupport.geofence("mid", 45.005, 7.0, 100))
                .put(TestSupport.geofence("near", 45.001, 7.0, 100)));

        // With radius 1000 m and limit 100, far is left out and the others come nearest first.
        // Limit 1 keeps only near. Radius 3000 also takes in far.
        assertEquals(Arrays.asList("near", "mid"), ids(dao.allWithinRadius(1000, 45.0, 7.0, 100)));
        assertEquals(Arrays.asList("near"), ids(dao.allWithinRadius(1000, 45.0, 7.0, 1)));
        assertEquals(Arrays.asList("near", "mid", "far"), ids(dao.allWithinRadius(3000, 45.0, 7.0, 100)));
    }

    @Test
    public void invalidGeofencesAreRefusedWithTheirReason() throws Exception {
        // Five entries: x lacks longitude, y has latitude 95, beyond the range of 90, and z has
        // radius 0. The two ok entries share one identifier.
        JSONArray geofences = new JSONArray()
                .put(new JSONObject().put("identifier", "x").put("latitude", 45).put("radius", 100))
                .put(TestSupport.geofence("y", 95, 7, 100))
                .put(TestSupport.geofence("z", 45, 7, 0))
                .put(TestSupport.geofence("ok", 45, 7, 100))
                .put(TestSupport.geofence("ok", 46, 7, 100));

        // The array overload returns 2 here, the count of accepted entries. The second ok replaces
        // the first, so count stays 1 and the stored latitude is 46.
        assertEquals(2, dao.create(geofences));
        assertEquals(1, dao.count());
        // Each refused entry leaves one error, three in all.
        assertEquals(3, dao.getErrors().size());
        assertEquals(46.0, dao.allWithinRadius(1000, 46, 7, 10).get(0).latitude, 0.0);
        // The single-object overload returns a boolean, and an empty identifier is refused.
        assertFalse(dao.create(TestSupport.geofence("", 45, 7, 100)));
    }
}
