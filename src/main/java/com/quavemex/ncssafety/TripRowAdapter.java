/*
 * Draws each TripRecord as a list row with its name, date, score and a delete button, and deletes
 * a trip after a confirm dialog. The list it holds is the one TripActivity passes in, so removing
 * a row here also removes it from the activity's records and keeps click positions matching.
 * Deletion sends "trip.delete" through DeleteTask and drops the row locally without waiting for
 * the reply.
 */
package com.quavemex.ncssafety;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TripRowAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    /**
     * Shared with TripActivity, so changes here show up in the activity's click lookup.
     */
    private List<TripRecord> listRecords;

    public TripRowAdapter(Context context, List<TripRecord> listRecords) {
        this.context        = context;
        this.listRecords    = listRecords;
    }

    @Override
    public int getCount() {
        return listRecords.size();
    }

    @Override
    public Object getItem(int position) {
        return listRecords.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they shift after a delete.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;

        TripRecord entry = listRecords.get(position);


        // Reuses a recycled row when one is given; only new rows are inflated.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.trip_record_row, null);
        }


        TextView txtTripName = (TextView) view.findViewById(R.id.txtTripRecordName);
        txtTripName.setText(entry.tripName);

        // formatting date
        SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy h:mm a");
        // If tripDate does not parse in the "MMM d, yyyy h:mm a" pattern, the exception is ignored
        // and the current time stays here, so the row shows the moment it was drawn.
        Date tripdate = new Date();
        String tripDateStr = entry.tripDate;
        try {

            tripdate = format.parse(tripDateStr);
        } catch (Exception e) {

        }
        TextView txtTripresult = (TextView) view.findViewById(R.id.txtTripRecordResult);
        // The date is formatted back in the same pattern with the score in parentheses; a score of
        // 40 ends the text with " (40)".
        txtTripresult.setText(format.format(tripdate) + " (" + Integer.toString(entry.tripScore) + ")");

        // handle delete button
        Button btnDelete = (Button) view.findViewById(R.id.btnTripRecordDelete);
        // A non-focusable button lets row clicks still reach the list's item click listener.
        btnDelete.setFocusableInTouchMode(false);
        btnDelete.setFocusable(false);
        btnDelete.setOnClickListener(this);
        // The tag carries this row's record to onClick, since one listener serves every row and
        // recycled rows get their tag reset here.
        btnDelete.setTag(entry);

        view.setBackgroundColor(entry.getBGColor());
        return view;
    }

    @Override
    public void onClick(final View view)  {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // One listener serves both buttons; No only closes the dialog.
                if (which == DialogInterface.BUTTON_POSITIVE) {

                    TripRecord entry = (TripRecord) view.getTag();

                    if (!BOApi.isOnline(context)) {
                        Toast.makeText(context, "There is no Internet Connection!!", Toast.LENGTH_LONG).show();
                    } else {
                        DeleteTask dTask = new DeleteTask(entry.tripID);
                        dTask.execute();

                        // The row is removed locally once the request is sent, whatever the
                        // server answers; offline it stays.
                        listRecords.remove(entry);
                        notifyDataSetChanged();
                    }
                }
            }
        };

        new AlertDialog.Builder(context).setMessage("Are you sure?").setPositiveButton("Yes", listener)
                .setNegativeButton("No", listener).show();


    }


    /**
     * Sends the trip id and then the user id from the application instance, using the adapter's
     * context; the reply is stored in result but the row has already been removed.
     */
    public class DeleteTask extends AsyncTask<Void, Void, Boolean> {
        private static final String TAG = "DeleteTask";
        private BOResult result = null;
        private int tripID = 0;

        public DeleteTask(int tripRecordId) {
            tripID = tripRecordId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {


            try {


                List<String> parameters = new ArrayList<String>();
                parameters.add(Integer.toString(tripID));
                parameters.add(BOApplication.getInstance().getUserIdString());
                BORequest request = new BORequest("trip.delete", parameters);
                BOApi api = new BOApi(context);
                result = api.sendRequest(request);

            } catch (Exception e) {
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // the outcome of the deletion is not reported to the user
            if (!success || result == null || result._messageNo < 0) {

            }
            else{


            }

        }

        @Override
        protected void onCancelled() {

        }
    }

}
