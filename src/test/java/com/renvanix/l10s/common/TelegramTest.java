/*
 * Feeds telegram lines to DataManager.setQuakeInfo and checks the fields read back, the estimate
 * at home and the countdown, plus Utility's ATF date format. setUp gives the singleton its context
 * and has it read its table before any telegram arrives. The first test stamps the telegram with
 * the current moment in Asia/Tokyo and sets the HTTP date to the same moment, so the announcement
 * time and the countdown are measured from now. The last test shows that slashed fields read as
 * unknown, and that a telegram with only a header changes none of the type codes.
 */
package com.renvanix.l10s.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.renvanix.l10s.start.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** The telegram text as DataManager.setQuakeInfo reads it from the stream (home: 東京). */
@RunWith(RobolectricTestRunner.class)
public class TelegramTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The singleton keeps its state from one setQuakeInfo call to the next. The last test depends
     * on this when its short telegram leaves the earlier codes in place.
     */
    private final DataManager data = DataManager.getInstance();

    @Before
    public void setUp() throws Exception {
        Phone.setUp(app);
        data.setContext(app);
        // readTable runs after setContext, and before any telegram is read.
        data.readTable();
    }

    @Test
    public void fieldsAreReadAndTheEstimateAndCountdownFollow() throws Exception {
        Date now = new Date();
        // The yyMMddHHmmss form in Tokyo time matches the telegram's time fields. The same instant
        // is set as the HTTP date below, so the countdown is computed from now.
        SimpleDateFormat jst = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
        jst.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        String time = jst.format(now);
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss.SSS 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("UTC"));
        data.setHttpDate(http.format(now));
        data.setQuakeInfo(lines("37 03 00 " + time + " C11", time, "ND20" + time + " NCN001 JD////////////// JN///",
                "251 N370 E1408 010 66 6+ RK66324 RT01/// RC0////", "EBI 251 S6+6- ////// 11 300 S5+5- ////// 11", "9999="));

        assertEquals("37", data.getcdDnbnShbt());
        assertEquals("00", data.getcdKnrnShbt());
        // The comparison is in whole seconds because the telegram time carries no milliseconds.
        assertEquals(now.getTime() / 1000, data.getDtAnnounced() / 1000);
        // The two-digit year gains a "20" prefix. For example, 250106120405 gives the date
        // 20250106 and the time 120405, as the last test shows.
        assertEquals("20" + time.substring(0, 6), data.getDQuakeKnc());
        assertEquals(time.substring(6), data.getTQuakeKnc());
        assertEquals("ND20" + time, data.getNDnmSkbQuake());
        assertEquals("251", data.getQuakeCenter());
        assertEquals(37.0f, data.getfLatitude(), 0.0001f);
        assertEquals(140.8f, data.getfLongitude(), 0.0001f);
        // Traced from the 251 line: N370 E1408 gives 37.0 and 140.8, 010 gives 10km, and 66 gives
        // M6.6.
        assertEquals("10km", data.getDepth());
        assertEquals("M6.6", data.getMagnitude());
        assertEquals("6+", data.getMaxScale());
        assertEquals(2, data.getEbiArray().size());
        assertEquals("300", data.getEbiArray().get(1).cdLocal);
        assertEquals("5+", data.getEbiArray().get(1).SMaxScale);
        // by hand: 176.22 km away, intensity 2.46, S wave after 50.43 s
        assertEquals("02", data.getEstScale());
        long countdown = data.getCountDown();
        // By hand, the S wave arrives 50.43 s after the telegram time. The range 45 to 50 allows
        // for the time that passes between formatting now and reading the countdown.
        assertTrue(String.valueOf(countdown), countdown >= 45 && countdown <= 50);
    }

    @Test
    public void aTimeStampInSummerTimeCarriesItsOffset() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is restored in finally so later tests keep theirs. July in New York is
        // daylight time, so the formatted date must carry -0400.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            Date july = new SimpleDateFormat("yyyyMMddHHmmssZ", Locale.US).parse("20240701120000-0400");
            assertEquals("20240701T120000-0400", Utility.getATFDate(july));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void unknownMarkersLeaveNoEstimateAndShortTelegramsChangeNothing() {
        data.setQuakeInfo(lines("37 03 00 250106120405 C11 //////////// ND20250106120405 NCN001 JD// JN///",
                "251 N/// E//// /// // // RK66324 RT01/// RC0////", "9999="));
        assertEquals("20250106", data.getDQuakeKnc());
        assertEquals("120405", data.getTQuakeKnc());
        assertEquals("不明", data.getDepth());
        assertEquals("不明", data.getMagnitude());
        assertEquals("98", data.getMaxScale());
        assertEquals("98", data.getEstScale());
        assertEquals(0, data.getEbiArray().size());

        // This telegram has only a header line and the terminator, so the earlier type codes "37"
        // and "00" must survive it.
        data.setQuakeInfo(lines("39 03 10 250106120410", "9999="));
        assertEquals("37", data.getcdDnbnShbt());
        assertEquals("00", data.getcdKnrnShbt());
    }

    private static ArrayList<String> lines(String... lines) {
        return new ArrayList<>(Arrays.asList(lines));
    }
}
