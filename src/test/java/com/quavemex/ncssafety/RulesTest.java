/*
 * Checks rules that need no screen flow: the trip score tally and its four result bands, trip and
 * incident row colours, and how BOApi reads a refused request.
 */
package com.quavemex.ncssafety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RulesTest extends ServerTestBase {

    @Test
    public void tripScoreTalliesNineAnswersIntoFourBands() {
        // TripScore is an inner class, so it needs an activity instance; the activity is built but
        // not created, which is enough to score.
        TripViewActivity.TripScore score = Robolectric.buildActivity(TripViewActivity.class).get().new TripScore();
        assertEquals(-10, (int) score.tallyScore());
        score.sgRest.updateScore("YES", 500);
        score.sgRestTime.updateScore("Less than 1 hour", -50);
        // With these rest answers set, the tally stays at its empty value of -10.
        assertEquals(-10, (int) score.tallyScore());

        int[] totals = {25, 26, 70, 71, 99, 100};
        // Bands by total: 25 proceeds, 26 to 70 proceed with caution, 71 to 99 do not proceed, and
        // 100 calls for a conference.
        String[] bands = {"Proceed and", "Proceed with caution", "Proceed with caution", "Do not proceed", "Do not proceed", "Conference"};
        for (int i = 0; i < totals.length; i++) {
            score.swEssential.updateScore("YES", 10);
            // Chosen so the five answers add up to the total, e.g. for 25: 10 + (25 − 40) + 30 −
            // 10 + 10 = 25.
            score.sgNumSleep.updateScore("", totals[i] - 10 - 30);
            score.sgRoads.updateScore("", 30);
            score.sgTime.updateScore("", -10);
            score.sgExperience.updateScore("", 10);
            assertEquals(totals[i], (int) score.tallyScore());
            assertTrue(score.getResultString(), score.getResultString().startsWith(bands[i]));
        }
        assertTrue(score.toString().endsWith("\nScore Result: 100\n\n " + score.getResultString() + "\n"));
    }

    @Test
    public void tripColourIsOpenOrByScore() {
        // A record whose last field is empty gets the open colour whatever its score; with a date
        // there, the colour follows the score bands.
        assertEquals(Color.parseColor("#1CCAFF"), new TripRecord(1, 500, "", "", "", "").getBGColor());
        int[] scores = {25, 26, 99, 100};
        String[] colours = {"#5cbf03", "#ffef0b", "#ffef0b", "#f82319"};
        for (int i = 0; i < scores.length; i++) {
            assertEquals(Color.parseColor(colours[i]), new TripRecord(1, scores[i], "", "", "", "Dec 1, 2026 9:00 AM").getBGColor());
        }
    }

    @Test
    public void incidentColourIsByStatus() {
        // Statuses 1 to 5 map to white, red, red, green and white.
        int[] colours = {Color.WHITE, Color.parseColor("#f82319"), Color.parseColor("#f82319"), Color.parseColor("#5cbf03"), Color.WHITE};
        for (int status = 1; status <= 5; status++) {
            IncidentRecord record = new IncidentRecord(1, 1, "", "", "", "", "", 0, "", "", status, "", 1, "", "", "", "", "", "", "");
            assertEquals(colours[status - 1], record.getBGColor());
        }
    }

    @Test
    public void apiReadsARefusal() throws Exception {
        BOResult refused = send("incident.report", "999999", "1");
        assertEquals("incident.report", refused._cmd);
        assertEquals(false, refused._state);
        assertTrue(refused._messageNo < 0);
        assertEquals(0, refused._data.size());
        // getResult joins the message and the negative message number as "message (number)".
        assertEquals("Unknown incident 999999 (-3)", refused.getResult());
    }
}
