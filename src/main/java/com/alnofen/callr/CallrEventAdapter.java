/*
 * Binds CallrEvent items to rows of a swipeable list and handles three actions on each row:
 * editing phone and code, toggling mute, and snoozing. getView fills a recycled row through a view
 * holder and sets listeners that capture that row's event. It also measures the button group so
 * the swipe offset matches it. Edit and snooze each open an AlertDialog, and on confirm they
 * change the event and pass it to SyncManager.updateEvent; the mute toggle does this at once.
 * Snooze choices depend on the event's start-to-end span in minutes, and most dialog state sits in
 * static fields shared by every adapter instance.
 */
package com.alnofen.callr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.alnofen.callr.model.CallrEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CallrEventAdapter extends ArrayAdapter<CallrEvent> {

    int layoutResID;
    private Context context;
    private List<CallrEvent> callrEventList;
    private static LayoutInflater inflater;
    private static List<String> snoozeMinutesList;
    private static AlertDialog dialog;
    private static EditText eventNumber;
    private static EditText eventCode;
    private static TextView eventDescription;
    private static AlertDialog.Builder builder;
    /**
     * Span of the event in whole minutes as last computed by getSnoozeMinutes; it sets the seek
     * bar's upper bound and caps a custom snooze.
     */
    private static int maxSnoozeTime;
    private static RadioButton selectedSnooze;
    private static RadioGroup radioGroupSnooze;
    private static SyncManager syncManager;
    /**
     * Minutes picked in the snooze dialog, written by onRadioButtonClicked and read right after by
     * the Set handler; 0 means no snooze.
     */
    private static int snoozeValue = 0;
    private static int rangeMinute;
    private int disabledColor;
    /**
     * Sum of the edit, snooze and mute button widths, measured after layout.
     */
    private int llButtonGroupWidth;
    /**
     * Static, so the listeners of every row close items on whichever list the latest getView call
     * found.
     */
    private static SwipeListView list;

    /**
     * The sync manager and builder are static, so each new adapter replaces the ones held by
     * earlier adapters.
     */
    public CallrEventAdapter(Context context1, int layoutResourceId, List<CallrEvent> listItems) {
        super(context1, layoutResourceId, listItems);
        context = context1;
        callrEventList = listItems;
        layoutResID = layoutResourceId;
        syncManager = new SyncManager(context1); //initialize the sync manager
        disabledColor =  Color.rgb(245, 213, 229);
        builder = new AlertDialog.Builder(context);
    }

    /**
     * Keeps a row's child views in the row's tag so a recycled row skips the findViewById lookups.
     */
    static class CallrEventHolder {
        TextView tvEventDate, tvTitle, tvEventTime, tvPhone, tvCode, tvSnoozeTime;
        Button btnEdit, btnSnooze;
        ToggleButton tbMute;
        LinearLayout llButtonsContainer;
        ImageView imSnoozeIcon;
        LinearLayout llSnoozeLayout;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // Looked up on every call so the click listeners below can close any row left swiped open
        // after an action.
        list = ((SwipeListView) parent.findViewById(R.id.eventslist));

        CallrEventHolder holder;

        // Only a fresh row is inflated and searched; a recycled row returns the holder stored in
        // its tag.
        if (row == null) {
            inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResID, parent, false);

            holder = new CallrEventHolder();

            holder.tvEventDate = (TextView) row.findViewById(R.id.txtEventDate);
            holder.tvTitle = (TextView) row.findViewById(R.id.txtEventTitle);
            holder.tvEventTime = (TextView) row.findViewById(R.id.txtEventTime);
            holder.tvPhone = (TextView) row.findViewById(R.id.txtPhone);
            holder.tvCode = (TextView) row.findViewById(R.id.txtCode);

            holder.tbMute = (ToggleButton) row.findViewById(R.id.tbMute);
            holder.btnEdit = (Button) row.findViewById(R.id.btnEdit);
            holder.btnSnooze = (Button) row.findViewById(R.id.btnSnooze);

            holder.tvSnoozeTime = (TextView) row.findViewById(R.id.txtSnoozeTime);
            holder.llSnoozeLayout = (LinearLayout) row.findViewById(R.id.right_column);

            holder.imSnoozeIcon = (ImageView) row.findViewById(R.id.snoozeIcon);

            holder.llButtonsContainer = (LinearLayout)row.findViewById(R.id.buttonGroup);

            row.setTag(holder);
        } else {
            holder = (CallrEventHolder)row.getTag();
        }

        // Final copy so the posted Runnable can read the holder.
        final CallrEventHolder holder1 = holder;

        // Posted so it runs after layout, when the button widths are known; before layout they
        // read as 0. The sum becomes the list's left offset, so a swipe stops where the button
        // group is shown.
        holder.llButtonsContainer.post(new Runnable() {
            @Override
            public void run() {
                llButtonGroupWidth = holder1.btnEdit.getWidth() + holder1.btnSnooze.getWidth() + holder1.tbMute.getWidth();
                list.setOffsetLeft(llButtonGroupWidth);
            }
        });

        // Each listener below captures this event, and all three are set on every bind so a
        // recycled row never acts on the event it showed before.
        final CallrEvent callrEvent = callrEventList.get(position);


        //hiding the row block it there are no snoozed while building the listview
        if (callrEvent.getSnooze() == 0) {
            holder.llSnoozeLayout.setVisibility(View.GONE);
        } else {
            holder.llSnoozeLayout.setVisibility(View.VISIBLE);
        }

        //event for the edit button
        holder.btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editEvent(callrEvent);
                list.closeOpenedItems();
            }
        });

        //event for the mute toggle
        holder.tbMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateMuteToggle(v, callrEvent);
                list.closeOpenedItems();
            }
        });

        //event for the snooze button
        holder.btnSnooze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSnoozeTime(callrEvent);
                list.closeOpenedItems();
            }
        });

        //fill views with event data
        holder.tvEventDate.setText(isoToLocalDate(callrEvent.getStart()));
        holder.tvTitle.setText(callrEvent.getTitle());
        holder.tvEventTime.setText(isoToLocalTime(callrEvent.getStart()));
        holder.tvPhone.setText(callrEvent.getPhone());
        holder.tvCode.setText(callrEvent.getCode_nice());

        holder.tbMute.setChecked(callrEvent.isMuted());

        // Shows the snooze in minutes, e.g. 5 becomes "5 m".
        holder.tvSnoozeTime.setText(String.valueOf(callrEvent.getSnooze()) + " m");

        // Both branches set every colour, alpha and enabled flag because a recycled row keeps what
        // the previous event left; a muted event also cannot be snoozed.
        if(callrEvent.isMuted()) {
            holder.tvEventTime.setTextColor(disabledColor);
            holder.tvEventDate.setTextColor(disabledColor);
            holder.tvTitle.setTextColor(disabledColor);
            holder.tvPhone.setTextColor(disabledColor);
            holder.tvCode.setTextColor(disabledColor);
            holder.tvSnoozeTime.setTextColor(disabledColor);
            holder.imSnoozeIcon.setAlpha(.2f);
            holder.btnSnooze.setAlpha(.3f);
            holder.btnSnooze.setEnabled(false);
        } else {
            holder.tvEventTime.setTextColor(Color.BLACK);
            holder.tvEventDate.setTextColor(Color.BLACK);
            holder.tvTitle.setTextColor(Color.BLACK);
            holder.tvPhone.setTextColor(Color.BLACK);
            holder.tvCode.setTextColor(Color.BLACK);
            holder.tvSnoozeTime.setTextColor(Color.BLACK);
            holder.imSnoozeIcon.setAlpha(1f);
            holder.btnSnooze.setAlpha(1f);
            holder.btnSnooze.setEnabled(true);
        }

        return row;

    }

    //handling the user selection of the snooze radio button
    public void onRadioButtonClicked(View view, SeekBar customSnooze) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch (view.getId()) {
            // Radio button ids equal their minute counts, as assigned in setSnoozeTime, so ids 1,
            // 3, 5 and 10 map straight to those minutes; snoozeValue only changes when the button
            // is checked.
            case 1:
                if (checked) {
                    snoozeValue = 1;
                }
                break;
            case 3:
                if (checked) {
                    snoozeValue = 3;
                }
                break;
            case 5:
                if (checked) {
                    snoozeValue = 5;
                }
                break;
            case 10:
                if (checked) {
                    snoozeValue = 10;
                }
                break;
            // Id 0 is Custom Minutes: the seek bar progress is used, capped at maxSnoozeTime; e.g.
            // progress 40 on a 30-minute event gives 30.
            case 0:
                if (checked) {
                    if (customSnooze.getProgress() > maxSnoozeTime) {
                        snoozeValue = maxSnoozeTime;
                    } else {
                        snoozeValue = customSnooze.getProgress();
                    }
                }
                break;
            // Id 100 is Unsnooze, which clears the snooze by storing 0.
            case 100:
                if(checked) {
                    snoozeValue = 0;
                }
            break;
        }
    }

    //mecanism for calculating the difference between two dates
    public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {

        // Positive when date2 is later; convert truncates, so 90 seconds asked for in MINUTES
        // gives 1.
        long diffInMillies = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMillies, TimeUnit.MILLISECONDS);
    }

    //date parsing code for building the Date object
    public static Date dateParse(String isoDate) throws ParseException {
        // The z pattern reads zones written as GMT+hh:mm, so the ISO suffix is rewritten into that
        // form first.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
        String parsedString;
        // A trailing Z means UTC and becomes GMT-00:00.
        if(isoDate.endsWith("Z")) {
            parsedString = isoDate.substring(0, isoDate.length() - 1) + "GMT-00:00";
        } else {
            // Otherwise the last 6 characters are taken as an offset like +02:00, so text ending
            // T10:00:00+02:00 becomes T10:00:00GMT+02:00.
            int inset = 6;

            String dateTime = isoDate.substring(0, isoDate.length() - inset);
            String offset = isoDate.substring(isoDate.length() - inset, isoDate.length());
             parsedString = dateTime + "GMT" + offset;
        }
        // Throws ParseException when the rewritten text does not fit the pattern, so callers must
        // handle it.
        return dateFormat.parse(parsedString);
    }

    //creating the skooze time intervals
    private List<String> getSnoozeMinutes(CallrEvent callrEvent) {
        // Builds the radio labels for the snooze dialog and, along the way, sets rangeMinute and
        // maxSnoozeTime for the seek bar and the cap.
        List<String> snoozeValue = new ArrayList<String>();

        //building a Date object out of the ISO8601 formatted string date
        try {
            // Start-to-end span in whole minutes; on a ParseException the trace is printed and
            // rangeMinute keeps its previous value.
            rangeMinute = (int) getDateDiff(dateParse(callrEvent.getStart()), dateParse(callrEvent.getEnd()), TimeUnit.MINUTES);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        maxSnoozeTime = rangeMinute;

        // The four ranges don't overlap, so at most one fixed set is added: a 7-minute event gets
        // 1, 3 and 5 minutes, a 4-minute one gets 1 and 3, and an event of 1 minute or less gets
        // none.
        if (rangeMinute > 10) {
            snoozeValue.add("1 Minute");
            snoozeValue.add("3 Minutes");
            snoozeValue.add("5 Minutes");
            snoozeValue.add("10 Minutes");
        }

        if (rangeMinute <= 10 && rangeMinute > 5) {
            snoozeValue.add("1 Minute");
            snoozeValue.add("3 Minutes");
            snoozeValue.add("5 Minutes");
        }

        if (rangeMinute <= 5 && rangeMinute > 3) {
            snoozeValue.add("1 Minute");
            snoozeValue.add("3 Minutes");
        }

        if (rangeMinute <= 3 && rangeMinute > 1) {
            snoozeValue.add("1 Minute");
        }

        // Unsnooze is offered only when the event already has a snooze.
        if (callrEvent.getSnooze() != 0) {
            snoozeValue.add("Unsnooze");
        }

        // Custom Minutes is always added last, so the list is never empty.
        snoozeValue.add("Custom Minutes");

        return snoozeValue;
    }

    /**
     * Builds a new snooze dialog on each call, with one radio button per label from
     * getSnoozeMinutes; Set stores the chosen minutes on the event and syncs it.
     */
    private void setSnoozeTime(final CallrEvent callrEvent){
        builder = new AlertDialog.Builder(context);

        // Get the layout inflater
        inflater = ((Activity) context).getLayoutInflater();
        final View snoozeView = inflater.inflate(R.layout.edit_snooze, null);

        radioGroupSnooze = (RadioGroup) snoozeView.findViewById(R.id.snoozeGroup);

        snoozeMinutesList = getSnoozeMinutes(callrEvent);

        // the radio button id is the number of minutes; "Unsnooze" gets 100 and "Custom Minutes" gets 0
        for(final String item: snoozeMinutesList) {
            // Buttons are made in code, so their ids come from the labels and not from a layout.
            RadioButton rb = new RadioButton(context);
            rb.setText(item);
            try {
                // Stripping non-digits turns "10 Minutes" into 10; a label with no digits leaves
                // an empty string, so parseInt throws and the catch assigns the id.
                rb.setId(Integer.parseInt(item.replaceAll("[\\D]","")));
            } catch (NumberFormatException ex) {
                if(rb.getText().equals("Unsnooze")) {
                    rb.setId(100);
                } else {
                    rb.setId(0);
                }
            }
            radioGroupSnooze.addView(rb);
        }

        final SeekBar customSnooze = (SeekBar)snoozeView.findViewById(R.id.seekBar);
        final TextView seekValue = (TextView)snoozeView.findViewById(R.id.seekBarLabel);

        // Progress runs from 0 to maxSnoozeTime - 1; e.g. a 30-minute event allows 0 to 29.
        customSnooze.setMax(maxSnoozeTime - 1);

        // Hidden until Custom Minutes (id 0) is checked, which the group listener below handles.
        customSnooze.setVisibility(View.GONE);
        seekValue.setVisibility(View.GONE);

        customSnooze.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progressChanged = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                // Mirrors the current progress into the label as the user drags.
                progressChanged = progress;
                seekValue.setText(String.valueOf(progressChanged));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        radioGroupSnooze.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == 0) {
                    customSnooze.setVisibility(View.VISIBLE);
                    seekValue.setVisibility(View.VISIBLE);
                } else {
                    customSnooze.setVisibility(View.GONE);
                    seekValue.setVisibility(View.GONE);
                }
            }
        });

        //setting up the title for the dialog
        builder.setTitle("Snooze for...");
        builder.setCancelable(true);

        // Add action buttons
        builder.setView(snoozeView).setPositiveButton("Set", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The checked id is looked up inside the dialog view; when nothing is checked the
                // lookup yields null.
                selectedSnooze = (RadioButton)snoozeView.findViewById(radioGroupSnooze.getCheckedRadioButtonId());
                // nothing selected
                if (selectedSnooze == null) {
                    return;
                }
                // Reuses the id mapping to fill snoozeValue, which has to happen before the value
                // is copied onto the event.
                onRadioButtonClicked(selectedSnooze, customSnooze);
                callrEvent.setSnooze(snoozeValue);
                //updating the event server site
                syncManager.updateEvent(callrEvent);
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                //nothing for now
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Opens a dialog for the event's phone and code, with its description shown read-only; Save
     * writes both back and syncs, and Cancel leaves the event unchanged.
     */
    private void editEvent(final CallrEvent callrEvent) {

        builder = new AlertDialog.Builder(context);

        // Get the layout inflater
        inflater = ((Activity) context).getLayoutInflater();
        final View editEvent = inflater.inflate(R.layout.event_edit, null);

        // Kept in static fields so the Save listener can read them; opening another edit dialog
        // replaces them.
        eventNumber = (EditText) editEvent.findViewById(R.id.editPhone);
        eventCode = (EditText) editEvent.findViewById(R.id.editCode);
        eventDescription = (TextView) editEvent.findViewById(R.id.txtDescription);

        //fill in the views with object data
        eventNumber.setText(callrEvent.getPhone());
        // The code field starts from getCode_nice, but Save stores its text through setCode.
        eventCode.setText(callrEvent.getCode_nice());
        eventDescription.setText(callrEvent.getDescription());

        //setting up the title for the dialog
        builder.setTitle(callrEvent.getTitle());
        builder.setCancelable(true);

        builder.setView(editEvent)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        //nothing for now
                    }
                });
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                //update the event objects with the new values
                callrEvent.setPhone(eventNumber.getText().toString());
                callrEvent.setCode(eventCode.getText().toString());

                //updating the event(s) server site
                syncManager.updateEvent(callrEvent);
            }
        });

        dialog = builder.create();

        builder.show();
    }

    /**
     * Copies the toggle's new checked state onto the event and pushes the event through the sync
     * manager at once; the row's colours are set by getView, not here.
     */
    private void updateMuteToggle(View v, CallrEvent callrEvent) {

        boolean on = ((ToggleButton) v).isChecked();

        if (on) {
            callrEvent.setMuted(true);
        } else {
            callrEvent.setMuted(false);
        }

        syncManager.updateEvent(callrEvent);

    }


    /**
     * Parses an ISO 8601 string and returns a Date rebuilt from its local-time text, or null if
     * parsing fails.
     */
    public static Date isoToLocal(String isoDate) {
        SimpleDateFormat ISO8601DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss a");
        Date parsed = null;

        // The Z pattern expects an offset without a colon, so "+02:00" becomes "+0200" and
        // "-05:00" becomes "-0500".
        final String timestamp = isoDate.replaceAll("([+-][0-9]{2}):([0-9]{2})$", "$1$2");

        try {
            Date t = ISO8601DATEFORMAT.parse(timestamp);
            long when = t.getTime();
            // Formats the instant in the device's time zone, then parses that text back with the
            // default-locale formatter above.
            String time = DateFormat.format("MMM dd, yyyy HH:mm:ss a", when).toString();
            parsed = formatter.parse(time);
        }
        catch(ParseException e) {
            e.printStackTrace();
        }

        return parsed;
    }

    // method to get the local date of the event
    public static String isoToLocalDate(String isoDate) {
        // Returns the month abbreviation and day of month in local time, or null when the string
        // can't be parsed.
        SimpleDateFormat ISO8601DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        String localeDate = null;
        // Same colon removal as in isoToLocal, so the Z pattern accepts the offset.
        final String timestamp = isoDate.replaceAll("([+-][0-9]{2}):([0-9]{2})$", "$1$2");

        try {
            Date t = ISO8601DATEFORMAT.parse(timestamp);
            long when = t.getTime();
            localeDate = DateFormat.format("MMM dd", when).toString();
        }
        catch (ParseException e) {
            e.printStackTrace();
        }

        return localeDate;
    }

    // method to get the local time of the event
    public static String isoToLocalTime(String isoDate) {
        // Returns a 12-hour local time such as 3:05PM, or null when parsing fails.
        SimpleDateFormat ISO8601DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        String localeDate = null;
        final String timestamp = isoDate.replaceAll("([+-][0-9]{2}):([0-9]{2})$", "$1$2");

        try {
            Date t = ISO8601DATEFORMAT.parse(timestamp);
            long when = t.getTime();
            localeDate = DateFormat.format("h:mma", when).toString();
        }
        catch (ParseException e) {
            e.printStackTrace();
        }

        return localeDate;
    }
}
