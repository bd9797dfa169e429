/*
 * Checks Estimate_eq and Travel_2001 against hand-worked numbers, and DataManager's estimated
 * intensity class at home. read_ARV or read_travel_tbl must succeed before dist, calc_eq or
 * pickup_travel_time is called. After each call, the getters return the values that call computed.
 * pickup_travel_time returns 0 for the cases in range, -1 for the 701 km depth and -2 for the 2001
 * km distance. One test serves the raw resources through a stream that returns at most 65536 bytes
 * per read, to show that both tables are still read whole.
 */
package com.renvanix.l10s.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.renvanix.l10s.start.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The estimate against values worked by hand from the data files (arv 1.0; travel times
 * sqrt(distance² + depth²) / 6.0 and / 3.5 km/s). Home is the default area 14, 東京 (35.69N 139.69E).
 */
@RunWith(RobolectricTestRunner.class)
public class EstimateTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Phone.setUp(app);
    }

    @Test
    public void distancesIntensityAndTravelTimesMatchTheHandWorkedValues() {
        Estimate_eq estimate = new Estimate_eq(app);
        assertTrue(estimate.read_ARV());
        // The arguments are the epicenter longitude, latitude and depth, followed by the home
        // longitude and latitude.
        estimate.dist(139.7f, 35.5f, 10f, 139.69f, 35.69f);
        assertEquals(23.363, estimate.get_straight_distance(), 0.01);
        assertEquals(21.098, estimate.get_distance(), 0.01);
        // the home cell lies 12 MB into arv, so this also shows the whole grid was read
        estimate.calc_eq(139.7f, 35.5f, 10f, 6.5f, 139.69f, 35.69f, estimate.get_straight_distance());
        assertEquals(4.594, estimate.get_shindo(), 0.005);

        Travel_2001 travel = new Travel_2001(app);
        assertTrue(travel.read_travel_tbl());
        // Worked example: sqrt(21.098² + 10²) = 23.348 km, and 23.348 / 6.0 = 3.891 s for the P
        // wave and 23.348 / 3.5 = 6.671 s for the S wave.
        assertEquals(0, travel.pickup_travel_time(10f, 21.098f));
        assertEquals(3.891, travel.get_p_time(), 0.01);
        assertEquals(6.671, travel.get_s_time(), 0.01);
        // 600 km deep, 1500 km away: the last rows of both tables
        assertEquals(0, travel.pickup_travel_time(600f, 1500f));
        assertEquals(269.258, travel.get_p_time(), 0.01);
        assertEquals(461.586, travel.get_s_time(), 0.01);
        // A depth of 701 km returns -1 and a distance of 2001 km returns -2. In the -2 case the S
        // time then reads 9999.9.
        assertEquals(-1, travel.pickup_travel_time(701f, 100f));
        assertEquals(-2, travel.pickup_travel_time(10f, 2001f));
        assertEquals(9999.9, travel.get_s_time(), 0.01);
    }

    @Test
    public void theShallowestDepthInRangeIsLookedUp() {
        Travel_2001 travel = new Travel_2001(app);
        assertTrue(travel.read_travel_tbl());
        // 3 km above sea level, 100 km away: sqrt(100² + 3²) / 6.0 and / 3.5
        assertEquals(0, travel.pickup_travel_time(-3f, 100f));
        assertEquals(16.674, travel.get_p_time(), 0.01);
        assertEquals(28.584, travel.get_s_time(), 0.01);
    }

    @Test
    public void tablesAreReadWholeWhenTheResourceComesInParts() {
        Resources res = app.getResources();
        // Every read on this Resources hands back at most 65536 bytes. A reader that assumed one
        // read fills its buffer would get only part of a table, and the intensity and travel time
        // below would come out different.
        Resources parts = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                return new FilterInputStream(res.openRawResource(id)) {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        return super.read(b, off, Math.min(len, 65536));
                    }
                };
            }
        };
        // Only getResources is replaced, so Estimate_eq and Travel_2001 receive the chunked
        // streams while everything else still comes from app.
        Context context = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return parts;
            }
        };
        Estimate_eq estimate = new Estimate_eq(context);
        assertTrue(estimate.read_ARV());
        // The straight distance is passed in as 23.363, the value the first test got from dist for
        // the same points.
        estimate.calc_eq(139.7f, 35.5f, 10f, 6.5f, 139.69f, 35.69f, 23.363f);
        assertEquals(4.594, estimate.get_shindo(), 0.005);
        Travel_2001 travel = new Travel_2001(context);
        assertTrue(travel.read_travel_tbl());
        assertEquals(0, travel.pickup_travel_time(600f, 1500f));
        assertEquals(269.258, travel.get_p_time(), 0.01);
    }

    @Test
    public void intensityClassAtHomeFollowsTheHalfSteps() {
        DataManager data = DataManager.getInstance();
        // The singleton is given the context before any quake data is set.
        data.setContext(app);
        // {lat, lon, magnitude, class}: intensity by hand 0.30, 0.80, 2.46, 2.87, 3.97, 4.59, 5.37, 5.68
        String[][] cases = {
                {"37.0", "140.8", "4.5", "99"}, {"37.0", "140.8", "5.0", "01"}, {"37.0", "140.8", "6.6", "02"},
                {"35.5", "139.7", "5.0", "03"}, {"35.5", "139.7", "6.0", "04"}, {"35.5", "139.7", "6.5", "5-"},
                {"35.5", "139.7", "7.0", "5+"}, {"35.5", "139.7", "7.5", "6-"}};
        for (String[] c : cases) {
            // Only latitude, longitude and magnitude vary between cases. The class follows the
            // hand-worked intensity in half steps: 0.30 gives "99", 0.80 gives "01", 4.59 gives
            // "5-" and 5.37 gives "5+". The magnitude serves as the failure message.
            data.setQuakeInfoFromGCM("10", c[0], c[1], c[2], "5-", null);
            assertEquals(c[2], c[3], data.getEstScale());
        }
        // Three inputs each leave the class at "98": a first argument of "0", a latitude with
        // trailing slashes, or a null magnitude.
        data.setQuakeInfoFromGCM("0", "35.5", "139.7", "6.5", "5-", null);
        assertEquals("98", data.getEstScale());
        data.setQuakeInfoFromGCM("10", "35.5///", "139.7", "6.5", "5-", null);
        assertEquals("98", data.getEstScale());
        data.setQuakeInfoFromGCM("10", "35.5", "139.7", null, "5-", null);
        assertEquals("98", data.getEstScale());
    }
}
