/*
 * Holds one trip as returned by the server and picks its background color from its closed date and
 * score; it is Serializable so it can travel in an Intent extra.
 */
package com.quavemex.ncssafety;

import android.graphics.Color;

import java.io.Serializable;

public class TripRecord implements Serializable {

    public int tripID;
    public int tripScore;
    public String tripName;
    public String tripDate;
    public String tripAns;
    public String tripClosed;

    public TripRecord(int triprecordId, int trip_score, String trip_name, String trip_date, String trip_ans, String trip_closed)
    {
        tripID = triprecordId;
        tripScore = trip_score;
        tripName = trip_name;
        tripAns = trip_ans;
        tripDate = trip_date;
        tripClosed = trip_closed;
    }

    /**
     * An empty tripClosed marks an open trip, which gets its own color whatever the score. Closed
     * trips use score bands: up to 25, 26 to 70, 71 to 99, and 100 or more. Scores 70 and 85
     * therefore get the same color, and a negative score falls in the first band.
     */
    public int getBGColor() {
        if(tripClosed.length() <= 0) {
            return Color.parseColor("#1CCAFF");
        }
        int parsedColor = 0;
        if(tripScore <= 25)
            parsedColor = Color.parseColor("#5cbf03");
        else if(tripScore > 25 && tripScore <= 70)
            parsedColor = Color.parseColor("#ffef0b");
        else if (tripScore > 70 && tripScore < 100)
            parsedColor = Color.parseColor("#ffef0b");
        else
            parsedColor = Color.parseColor("#f82319");

        return parsedColor;

    }

}
