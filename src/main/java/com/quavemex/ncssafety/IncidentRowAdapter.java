/*
 * Adapter behind the incident list: it builds or reuses one row view per IncidentRecord, showing
 * date, status and type on the record's status color. It holds the caller's list by reference, so
 * the caller's positions and the rows match. DeleteTask, an inner task, sends an "incident.delete"
 * request with a record id and the user id through the adapter's context.
 */
package com.quavemex.ncssafety;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class IncidentRowAdapter extends BaseAdapter{
    private Context context;
    private List<IncidentRecord> listRecords; // the incident records shown in the list
 
    public IncidentRowAdapter(Context context, List<IncidentRecord> listRecords) {
        this.context = context;
        this.listRecords = listRecords;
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
        // Ids are just row positions, so they do not stay stable across a reload; the record's own
        // id is not used here.
        return position;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the IncidentRecord data object
    	final IncidentRecord record = listRecords.get(position);
    	
        // If the convert view does not exist, inflate a layout
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
 
            // Inflated with no parent, so the layout parameters on the row's root in XML are not
            // resolved against the list.
            convertView = inflater.inflate(R.layout.incident_record_row, null);
        }

        // Populate fields in the row layout with the contents of the Incident Record object properties
        TextView txtIncidentDate = (TextView) convertView.findViewById(R.id.txtIncidentDate);
        // Every field and the background are set on each call, reused views included, so a
        // recycled row never keeps another record's text or color.
        txtIncidentDate.setText(record.incidentdate);
        TextView txtIncidentStatus = (TextView) convertView.findViewById(R.id.txtIncidentStatus);
        txtIncidentStatus.setText("Status: "  + record.statusname);
        TextView txtIncidentType = (TextView) convertView.findViewById(R.id.txtIncidentType);
        txtIncidentType.setText("Type: " + record.typename);
        
        convertView.setBackgroundColor(record.getBGColor());
        
        return convertView;
    }
    
	/**
	 * Non-static inner class that reads the adapter's context field, so it has to be created from
	 * an adapter instance, e.g. adapter.new DeleteTask(id).
	 */
	public class DeleteTask extends AsyncTask<Void, Void, Boolean> {

        private static final String TAG = "DeleteTask";
        private BOResult result = null;
        /**
         * Id of the incident to delete, sent first in the request.
         */
        private int id;
        public DeleteTask (int id){
        	this.id = id;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Build the delete request parameters
                List<String> listParams = new ArrayList<String>();
                
                // Add the record id to the request
   		listParams.add(Integer.toString(this.id));
   		
   		// Add the requesting user Id
   		listParams.add(BOApplication.getInstance().getUserIdString() );
	       		
	       		BORequest request = new BORequest("incident.delete",listParams);
	       		// Any exception while building or sending the request becomes false.
	       		result = new BOApi(context).sendRequest(request);
            }
            catch (Exception e) {
            	return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
            	if (result != null) {
            		int messageNo = result._messageNo.intValue();

            	}	
            }	
        }

        @Override
        protected void onCancelled() {
        }
    }
}
