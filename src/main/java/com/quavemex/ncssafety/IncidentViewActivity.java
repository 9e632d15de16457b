/*
 * An incident report form: it loads incident types and sites from the server into two spinners,
 * collects a date and time, a site, a duty choice, a description and up to six photos, then sends
 * them as one save request. onCreate wires the views and starts GetDataTask, whose results fill
 * the spinners on the UI thread. A tap on a photo slot records the slot in photo_action before
 * loadCamera opens the camera or gallery, and onActivityResult passes the decoded bitmap to
 * setPhoto, which stores it in that slot. The date and time pickers edit the shared incidentDate
 * Calendar. Submit copies the form into the str* fields before starting SaveDataTask, which reads
 * them on its background thread and finishes the activity when the server accepts the save.
 */
package com.quavemex.ncssafety;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class IncidentViewActivity extends Activity {
    /**
     * Ids passed to showDialog; onCreateDialog builds the matching dialog once, and
     * onPrepareDialog refreshes it on every showing.
     */
    private static final int TIME_DIALOG_ID = 1;
    private static final int DATE_DIALOG_ID = 2;

    /**
     * Non-null only while its task runs; each task clears its own field in onPostExecute or
     * onCancelled, and the submit handler checks mSaveTask to block a second save.
     */
    private GetDataTask mDataTask = null;
    private SaveDataTask mSaveTask = null;
    /**
     * A single Calendar holds both the date and the time of the incident; the pickers change it,
     * updateDateText shows it and SaveDataTask formats it for the request.
     */
    private Calendar incidentDate;
    private Spinner spinnerSite;
    private Spinner spinnerType;
    private ImageView photoview1, photoview2, photoview3, photoview4, photoview5, photoview6;
    private Button btnSubmit;
    /**
     * The slot, 1 to 6, that the next picture goes to; any other value, such as the initial 0,
     * makes setPhoto store nothing. Because it is one shared field, if a second slot is tapped
     * before a result arrives, that result lands in the second slot.
     */
    private int photo_action;

    /**
     * Null means an empty slot, and SaveDataTask sends only the non-null bitmaps.
     */
    private Bitmap photo1, photo2, photo3, photo4, photo5, photo6;

    public final static int CAPTURE_IMAGE_FULLSIZE_ACTIVITY_REQUEST_CODE = 1777;
    /**
     * Written by the submit handler on the UI thread just before SaveDataTask starts, and read by
     * that task in the background.
     */
    String strSite;
    String strSiteNum;
    String strDuty;
    String strDescription;
    String strSpinner;
    /**
     * Used both as the request code for the camera capture and for the camera permission request.
     */
    private static final int MY_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incident_view);
        // Walks the whole view tree from the root, so touching anything other than a text field
        // hides the keyboard.
        setupUI(findViewById(R.id.main_parent));

        spinnerSite = (Spinner) findViewById(R.id.spinnerSite);
        spinnerType = (Spinner) findViewById(R.id.spinnerType);
        // Starts as the current moment in the device's default time zone, so an untouched form
        // reports the time it was opened.
        incidentDate = Calendar.getInstance(TimeZone.getDefault());
        addListeners();

        // When offline, no lists are fetched and the spinners stay without adapters, so the submit
        // check later refuses to save.
        if (!BOApi.isOnline(this)) {
            Toast.makeText(this, "There is no Internet Connection!!", Toast.LENGTH_LONG).show();
        } else
        {
            mDataTask = new GetDataTask();
            mDataTask.execute((Void) null);
        }

        // Fills the date and time fields with the initial value of incidentDate.
        updateDateText();
    }

    /**
     * When no view has focus, getCurrentFocus returns null and the resulting exception is
     * swallowed, so the call then does nothing.
     */
    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * Recursive: a touch listener goes on every view that is not an EditText, and each child of a
     * ViewGroup is visited in turn. The listener returns false, so the touch still reaches the
     * view's own handling after the keyboard is hidden. It replaces any touch listener already set
     * on those views.
     */
    public void setupUI(View view) {

        try {
            //Set up touch listener for non-text box views to hide keyboard.
            if (!(view instanceof EditText)) {

                view.setOnTouchListener(new View.OnTouchListener() {

                    public boolean onTouch(View v, MotionEvent event) {
                        hideSoftKeyboard(IncidentViewActivity.this);
                        return false;
                    }

                });
            }

            //If a layout container, iterate over children and seed recursion.
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View innerView = ((ViewGroup) view).getChildAt(i);
                    setupUI(innerView);
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * Binds every interactive view of the form: the six photo slots, submit, the date and time
     * fields and the three site radio buttons.
     */
    public void addListeners() {
        photoview1 = (ImageView) findViewById(R.id.photo1);
        photoview1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // The slot number must be set before loadCamera, because the result arrives
                    // later in onActivityResult and setPhoto reads this field to pick the slot.
                    photo_action = 1;
                    loadCamera();
                } catch (Exception e) {Log.println(Log.ASSERT,"IncidentViewActivity",e.getMessage());}
            }
        });

        photoview2 = (ImageView) findViewById(R.id.photo2);
        photoview2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    photo_action = 2;
                    loadCamera();
                } catch (Exception e) {Log.println(Log.ASSERT,"IncidentViewActivity",e.getMessage());}
            }
        });

        photoview3 = (ImageView) findViewById(R.id.photo3);
        photoview3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    photo_action = 3;
                    loadCamera();
                } catch (Exception e) {Log.println(Log.ASSERT,"IncidentViewActivity",e.getMessage());}
            }
        });

        photoview4 = (ImageView) findViewById(R.id.photo4);
        photoview4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    photo_action = 4;
                    loadCamera();
                } catch (Exception e) {Log.println(Log.ASSERT,"IncidentViewActivity",e.getMessage());}
            }
        });

        photoview5 = (ImageView) findViewById(R.id.photo5);
        photoview5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    photo_action = 5;
                    loadCamera();
                } catch (Exception e) {Log.println(Log.ASSERT,"IncidentViewActivity",e.getMessage());}
            }
        });

        photoview6 = (ImageView) findViewById(R.id.photo6);
        photoview6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    photo_action = 6;
                    loadCamera();
                } catch (Exception e) {Log.println(Log.ASSERT,"IncidentViewActivity",e.getMessage());}
            }
        });

        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A submit while a save is running does nothing, so the incident is sent once.
                if (mSaveTask != null) return;
                if (!BOApi.isOnline(IncidentViewActivity.this)) {
                    Toast.makeText(IncidentViewActivity.this, "There is no Internet Connection!!", Toast.LENGTH_LONG).show();
                } else if (spinnerType.getSelectedItem() == null
                        || (spinnerSite.getSelectedItem() == null && ((RadioButton) findViewById(R.id.radioSiteNCS)).isChecked())) {
                    // The types and sites are not loaded (the form opened offline), or a list is empty.
                    Toast.makeText(IncidentViewActivity.this, "Please select a Type and Site", Toast.LENGTH_SHORT).show();
                } else {
                    // get selected radio button from radioGroup
                    RadioButton radioSiteClient = (RadioButton) findViewById(R.id.radioSiteClient);
                    RadioButton radioSiteOther = (RadioButton) findViewById(R.id.radioSiteOther);
                    // Client and Other take the typed site name, and NCS takes the spinner
                    // selection; the site code is "0" for Client, "2" for Other and "1" for NCS.
                    if (radioSiteClient.isChecked() || radioSiteOther.isChecked()) {
                        EditText txtSiteName = (EditText) findViewById(R.id.txtSiteName);
                        strSite = txtSiteName.getText().toString();
                        strSiteNum = radioSiteClient.isChecked() ? "0" : "2";
                    } else {
                        // Safe to dereference here because the earlier check already refused a
                        // null selection while NCS is checked.
                        strSite = spinnerSite.getSelectedItem().toString();
                        strSiteNum = "1";
                    }

                    RadioButton radioDuty1 = (RadioButton) findViewById(R.id.radioDuty1);
                    // "0" when radioDuty1 is checked and "1" for any other choice.
                    strDuty = radioDuty1.isChecked() ? "0" : "1";

                    EditText txtDescription = (EditText) findViewById(R.id.txtDescription);
                    strDescription = txtDescription.getText().toString();
                    // The number that getId gives for the selected type, built from the "id" field
                    // read by GetDataTask.
                    strSpinner = Integer.toString(((SpinnerObject) spinnerType.getSelectedItem()).getId());

                    // The field is set before execute, so a second tap arriving before the task
                    // ends hits the guard above.
                    mSaveTask = new SaveDataTask();
                    mSaveTask.execute((Void) null);
                }
            }
        });

        // Both fields open a managed dialog instead of taking typed input; the picked values
        // return through mDateSetListener and mTimeSetListener.
        EditText incidentDate = (EditText) findViewById(R.id.txtIncidentDate);
        incidentDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(DATE_DIALOG_ID);
            }
        });
        EditText incidentTime = (EditText) findViewById(R.id.txtIncidentTime);
        incidentTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(TIME_DIALOG_ID);
            }
        });

        // Client and Other show the free-text site row and hide both spinner rows, and NCS does
        // the reverse. Which rows are visible at the start is decided by the layout.
        final RadioButton clientRadio = (RadioButton) findViewById(R.id.radioSiteClient);
        clientRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TableRow spinrow = (TableRow) findViewById(R.id.rowSiteName);
                spinrow.setVisibility(View.VISIBLE);

                TableRow spinrow2 = (TableRow) findViewById(R.id.rowSiteSpinner);
                spinrow2.setVisibility(View.GONE);

                spinrow2 = (TableRow) findViewById(R.id.rowSiteSpinnerLabel);
                spinrow2.setVisibility(View.GONE);
            }
        });
        final RadioButton serviceSiteRadio = (RadioButton) findViewById(R.id.radioSiteNCS);
        serviceSiteRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TableRow spinrow = (TableRow) findViewById(R.id.rowSiteName);
                spinrow.setVisibility(View.GONE);

                TableRow spinrow2 = (TableRow) findViewById(R.id.rowSiteSpinner);
                spinrow2.setVisibility(View.VISIBLE);

                spinrow2 = (TableRow) findViewById(R.id.rowSiteSpinnerLabel);
                spinrow2.setVisibility(View.VISIBLE);

            }
        });
        final RadioButton otherSiteRadio = (RadioButton) findViewById(R.id.radioSiteOther);
        otherSiteRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TableRow spinrow = (TableRow) findViewById(R.id.rowSiteName);
                spinrow.setVisibility(View.VISIBLE);

                TableRow spinrow2 = (TableRow) findViewById(R.id.rowSiteSpinner);
                spinrow2.setVisibility(View.GONE);

                spinrow2 = (TableRow) findViewById(R.id.rowSiteSpinnerLabel);
                spinrow2.setVisibility(View.GONE);
            }
        });
}

    /**
     * Shows the choice dialog only when checksCameraPermission returns true; otherwise the tap
     * ends here and the user must tap the slot again once permission is granted. Exceptions raised
     * while building the dialog are swallowed.
     */
    private void loadCamera() {
        final CharSequence[] options = { "Take Photo", "Choose from Gallery","Cancel" };
        if(checksCameraPermission()){
        try {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Add Photo");
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // The options are matched by their label text, so a changed label must
                        // also be changed in these comparisons.
                        if (options[item].equals("Take Photo")) {

                            // From API 24 on, the camera receives a content Uri from FileProvider
                            // for temp.jpg in the external storage root, using an authority built
                            // from the package name. Older versions receive a plain file Uri to
                            // the same file.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Intent cameraIntent = new Intent(
                                        MediaStore.ACTION_IMAGE_CAPTURE);
                                File f = new File(Environment
                                        .getExternalStorageDirectory(), "temp.jpg");
                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(IncidentViewActivity.this, getApplicationContext().getPackageName() + ".my.package.name.provider", f));
                                startActivityForResult(cameraIntent, MY_REQUEST_CODE);
                            }else{
                                Intent cameraIntent = new Intent(
                                        MediaStore.ACTION_IMAGE_CAPTURE);
                                File f = new File(Environment
                                        .getExternalStorageDirectory(), "temp.jpg");
                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                        Uri.fromFile(f));
                                startActivityForResult(cameraIntent, MY_REQUEST_CODE);
                            }

                        } else if (options[item].equals("Choose from Gallery")) {
                            // Request code 2 marks a gallery pick, which onActivityResult resolves
                            // through MediaStore.
                            Intent intent = new Intent(
                                    Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                            startActivityForResult(intent, 2);

                        } else if (options[item].equals("Cancel")) {
                            dialog.dismiss();
                        }
                    }
                });
                builder.show();
        }catch(Exception e){}
        }
    }

    /**
     * Returns true when the camera may be used right now. On API 23 and later without the grant,
     * it requests the permission and returns false. When the system reports that a rationale
     * should be shown, it also offers a dialog whose OK asks again.
     */
    public boolean checksCameraPermission(){
        // Below API 23 permissions are granted at install, so the check always passes.
        int currentapiVersion = Build.VERSION.SDK_INT;
        if (currentapiVersion >= Build.VERSION_CODES.M) {
            Log.d("MyApp", "SDK >= 23");
            int hasCameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
            if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                Log.d("MyApp", "Request permission");
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA},
                        MY_REQUEST_CODE);
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    showMessageOKCancel("You need to allow camera usage",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(IncidentViewActivity.this,
                                            new String[] {Manifest.permission.CAMERA},
                                            MY_REQUEST_CODE);
                                }
                            });
                }
                return false;
            }else{
                Log.d("MyApp", "Permission granted: taking pic");
                return true;
            }
        }
        else return true;
    }

    /**
     * Cancel has no listener, so it only dismisses the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(IncidentViewActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }
    @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == RESULT_OK) {
                if (requestCode == MY_REQUEST_CODE) {
                    // Finds temp.jpg by scanning the external storage root. If it is absent, f
                    // stays the directory, the decode gives no bitmap and the slot is cleared.
                    File f = new File(Environment.getExternalStorageDirectory().toString());
                    for (File temp : f.listFiles()) {
                        if (temp.getName().equals("temp.jpg")) {
                            f = temp;
                            break;
                        }
                    }
                    try {
                        // Scaled down, as six full-size photos would not fit in memory.
                        Bitmap bitmap;
                        // A slot can hold null when the file can't be decoded, and SaveDataTask
                        // then skips that slot.
                        bitmap = decodeSampledBitmapFromFile(f.getAbsolutePath(), 800, 600);

                        // The slot is set before the copy is written, so a failed write below
                        // still leaves the photo on the form.
                        setPhoto(bitmap);

                        // The capture is deleted from temp.jpg and saved again, at JPEG quality
                        // 85, in NCS/default under a name made of the current time in
                        // milliseconds. Failures are only printed.
                        String path = Environment
                                .getExternalStorageDirectory()
                                + File.separator
                                + "NCS" + File.separator + "default";
                        f.delete();
                        OutputStream fOut = null;
                        File file = new File(path, String.valueOf(System.currentTimeMillis()) + ".jpg");
                        try {
                            fOut = new FileOutputStream(file);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                            fOut.flush();
                            fOut.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else if (requestCode == 2) {

                    // Turns the picked content Uri into a file path through the MediaStore DATA
                    // column. The file is then decoded scaled down; with no path, nothing changes.
                    Uri selectedImage = data.getData();
                    String[] filePath = { MediaStore.Images.Media.DATA };
                    Cursor c = getContentResolver().query(selectedImage,filePath, null, null, null);
                    String picturePath = null;
                    if (c != null) {
                        try {
                            int columnIndex = c.getColumnIndex(filePath[0]);
                            if (columnIndex >= 0 && c.moveToFirst()) picturePath = c.getString(columnIndex);
                        } finally {
                            c.close();
                        }
                    }
                    if (picturePath == null) return;
                    Bitmap thumbnail = decodeSampledBitmapFromFile(picturePath, 800, 600);
                    Log.w("path of image from gal", picturePath+"");
                    setPhoto(thumbnail);
                }
            }
    }

    /**
     * Stores the bitmap in the slot field and shows it in that slot's view; a null bitmap empties
     * the slot.
     */
    private void setPhoto(Bitmap b) {
        switch(photo_action) {
            case 1: photo1 = b; photoview1.setImageBitmap(b); break;
            case 2: photo2 = b; photoview2.setImageBitmap(b); break;
            case 3: photo3 = b; photoview3.setImageBitmap(b); break;
            case 4: photo4 = b; photoview4.setImageBitmap(b); break;
            case 5: photo5 = b; photoview5.setImageBitmap(b); break;
            case 6: photo6 = b; photoview6.setImageBitmap(b); break;
        }
    }

    /**
     * Reads only the image dimensions first, then decodes with an inSampleSize chosen so the
     * height is near reqHeight and the width is at most about reqWidth. Example for a 4000 by 3000
     * image with 800 by 600 requested: 3000 > 600 gives scale round(5.0) = 5, and 4000 / 5 = 800
     * is not above 800, so 5 is kept.
     */
    public static Bitmap decodeSampledBitmapFromFile(String filePath, int reqWidth, int reqHeight) {

        // First decode image size only (not image)
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        int bitmapWidth = options.outWidth;
        int bitmapHeight = options.outHeight;

        int scale = 1;
        // RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4 and drops alpha, which halves
        // the memory the six photos take.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        if (bitmapHeight > reqHeight) {
            scale = Math.round((float)bitmapHeight / (float)reqHeight);
        }

        // Width is checked against the height-based scale, and when it is still too wide the scale
        // is recomputed from width alone. Example for a 3000 by 3000 image: height gives
        // round(5.0) = 5, then 3000 / 5 = 600 fits within 800, so 5 stays.
        if ((bitmapWidth / scale) > reqWidth) {
            scale = Math.round((float)bitmapWidth / (float)reqWidth);
        }

        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Called once per id; the managed dialog is reused, and onPrepareDialog sets its current
     * values.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TIME_DIALOG_ID:
                return new TimePickerDialog(this, mTimeSetListener, incidentDate.get(Calendar.HOUR), incidentDate.get(Calendar.MINUTE), true);
            case DATE_DIALOG_ID:
                return new DatePickerDialog(IncidentViewActivity.this, mDateSetListener,
                        incidentDate.get(Calendar.YEAR), incidentDate.get(Calendar.MONTH), incidentDate.get(Calendar.DATE));
        }
        return null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TIME_DIALOG_ID:
                ((TimePickerDialog) dialog).updateTime(incidentDate.get(Calendar.HOUR_OF_DAY), incidentDate.get(Calendar.MINUTE));
                break;
            case DATE_DIALOG_ID:
                ((DatePickerDialog) dialog).updateDate(incidentDate.get(Calendar.YEAR), incidentDate.get(Calendar.MONTH), incidentDate.get(Calendar.DATE));
                break;
        }
    }

    /**
     * Changes only the hour and minute of incidentDate, keeping its date, then refreshes both text
     * fields.
     */
    TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            incidentDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
            incidentDate.set(Calendar.MINUTE, minute);
            updateDateText();
        }
    };


    /**
     * The picker's month is 0-based, the same as Calendar, so it is stored unchanged; the time of
     * day is kept.
     */
    DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            incidentDate.set(Calendar.YEAR, year);
            incidentDate.set(Calendar.MONTH, month);
            incidentDate.set(Calendar.DATE, dayOfMonth);
            updateDateText();
        }
    };

    /**
     * Shows the month plus one, so month index 0 appears as 1; day and hour are not padded, and
     * the minute is padded to two digits, so minute 5 appears as "05".
     */
    private void updateDateText() {
        ((EditText) findViewById(R.id.txtIncidentDate)).setText(new StringBuilder()
                // Month is 0 based so add
                .append(incidentDate.get(Calendar.YEAR)).append("-")
                .append(incidentDate.get(Calendar.MONTH) + 1).append("-")
                .append(incidentDate.get(Calendar.DATE)).append(""));
        ((EditText) findViewById(R.id.txtIncidentTime)).setText(new StringBuilder()
                .append(incidentDate.get(Calendar.HOUR_OF_DAY)).append(":")
                .append(String.format("%02d", incidentDate.get(Calendar.MINUTE))).append(" ")
                .append(incidentDate.get(Calendar.AM_PM)==Calendar.PM?"PM":"AM").append(" "));
    }

    /**
     * Loads the two lists the form needs in the background and installs them as spinner adapters
     * on the UI thread.
     */
    public class GetDataTask extends AsyncTask<Void, Void, Boolean> {
        private static final String TAG = "GetDataTask";
        private BOResult result = null;
        private BOResult result2 = null;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                List<String> values = new ArrayList<>();
                values.add(((BOApplication) getApplication()).getUserIdString());
                BORequest request = new BORequest("incident.types", values);
                BOApi api = new BOApi(getBaseContext());
                result = api.sendRequest(request);

                values = new ArrayList<>();
                values.add(((BOApplication) getApplication()).getUserIdString());
                request = new BORequest("incident.sites", values);
                result2 = api.sendRequest(request);
            }  catch (Exception e) {
                Log.println(Log.ASSERT, "GetDataTask", e.toString());
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mDataTask = null;
            if (success) {
                if (result!=null && result._messageNo>=0) {
                    List<SpinnerObject> lst = new ArrayList<SpinnerObject>();

                // Each entry must be a JSONObject with an int "id" and a string "name"; an entry
                // that fails is logged and left out, so the list can be shorter than _data.
                for (Object o : result._data) {
                       try {
                           lst.add(new SpinnerObject(((JSONObject) o).getInt("id"), ((JSONObject) o).getString("name")));
                       }catch (Exception e){Log.println(Log.ASSERT, TAG, e.getMessage());}
                }

                    // Creating adapter for spinner
                    ArrayAdapter<SpinnerObject> dataAdapter = new ArrayAdapter<SpinnerObject>(IncidentViewActivity.this.getApplicationContext(), R.layout.spinner_item, lst);
                    dataAdapter.setDropDownViewResource(R.layout.spinner_item);
                    spinnerType.setAdapter(dataAdapter);
                }
                if (result2!=null && result2._messageNo>=0) {
                    List<SpinnerObject> lst = new ArrayList<SpinnerObject>();

                    for (Object o : result2._data) {
                        try {
                            lst.add(new SpinnerObject(((JSONObject) o).getInt("id"), ((JSONObject) o).getString("name")));
                        } catch (Exception e) {
                            Log.println(Log.ASSERT, TAG, e.getMessage());
                        }
                    }

                    // Creating adapter for spinner
                    ArrayAdapter<SpinnerObject> dataAdapter = new ArrayAdapter<SpinnerObject>(IncidentViewActivity.this.getApplicationContext(), R.layout.spinner_item, lst);
                    dataAdapter.setDropDownViewResource(R.layout.spinner_item);
                    spinnerSite.setAdapter(dataAdapter);
                }
            }
        }

        @Override
        protected void onCancelled() {
            mDataTask = null;
        }
    }

    /**
     * Sends the form as one "incident.save" request with the photos attached, then either closes
     * the form or keeps it open with an error message.
     */
    public class SaveDataTask extends AsyncTask<Void, Void, Boolean> {
        private static final String TAG = "SaveDataTask";
        private BOResult result = null;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Formats with a 24-hour clock in the default time zone, the same zone
                // incidentDate was created in.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String strDate = sdf.format(incidentDate.getTime());

                // The values go to BORequest by position in one list, so their order is part of
                // the request: user id, date, site code, site name, an empty string, duty, type
                // id, description.
                List<String> values = new ArrayList<>();
                values.add(((BOApplication) getApplication()).getUserIdString());
                values.add(strDate);
                values.add(strSiteNum);
                values.add(strSite);
                values.add("");
                values.add(strDuty);
                values.add(strSpinner);
                values.add(strDescription);

                BORequest request = new BORequest("incident.save", values);
                // Photos are added in slot order and empty slots are skipped, so a form with only
                // slot 3 filled sends that photo as the first and only image.
                if (photo1!=null) request._images.add(photo1);
                if (photo2!=null) request._images.add(photo2);
                if (photo3!=null) request._images.add(photo3);
                if (photo4!=null) request._images.add(photo4);
                if (photo5!=null) request._images.add(photo5);
                if (photo6!=null) request._images.add(photo6);

                BOApi api = new BOApi(getBaseContext());
                result = api.sendRequest(request);
            }  catch (Exception e) {
                Log.println(Log.ASSERT, TAG, e.toString());
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean ok) {
            // Clearing the field lets the submit button start a new save, for example a retry
            // after the error toast.
            mSaveTask = null;
            // Closes the form only when the server returns a non-negative message number.
            // Otherwise the form stays open with its input intact and shows the error.
            if (ok && result!=null && result._messageNo>=0) {
                finish();
            } else {
                Toast.makeText(IncidentViewActivity.this, "Error Saving! Try again...", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Also clears the field on cancellation, so the submit guard does not stay blocked.
            mSaveTask = null;
        }
    }
}
