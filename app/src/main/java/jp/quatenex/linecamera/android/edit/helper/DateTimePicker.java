/*
 * Shows a date or a time picker dialog preset to now and reports the pick, or a cancel, to an
 * OnDateTimeSetCompletedListener as DateTimeProperties. Each picker has its own cancel and done
 * flags. Each show resets them, and its callbacks set and check them, so each show delivers at
 * most one result. The date dialog can hide its year control through reflection. The time result
 * is turned into a 12-hour hour plus AM/PM unless the 24-hour view was asked for. Button and Back
 * presses send a stat event only when an area code was given.
 */
package jp.quatenex.linecamera.android.edit.helper;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.util.Calendar;

import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.utils.helper.AlertDialogHelper;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.edit.stamp.DateTimeProperties;
import jp.quatenex.linecamera.android.edit.stamp.HourType;

public class DateTimePicker {
    private Activity owner;
    private String areaCode;
    private EditMode editMode;
    /**
     * These flags are on the instance, so only one dialog of each kind should be open at a time; a
     * new show resets them for any still-open dialog of the same kind.
     */
    private boolean datePickerCancelBtnClicked = false;
    private boolean timePickerCancelBtnClicked = false;
    private boolean datePickerDoneBtnClicked = false;
    private boolean timePickerDoneBtnClicked = false;

    public interface OnDateTimeSetCompletedListener {
        void onSetCompleted(DateTimeProperties dateTime);
        void onCancel();
    }
    
    /////////////////////////////////////////
    // Constructor
    /////////////////////////////////////////
    public DateTimePicker(Activity owner) {
        // Uses EDIT mode and a null area code, so sendNClickEvent never sends a stat event for
        // pickers built this way.
        this(owner, EditMode.EDIT, null);
    }

    public DateTimePicker(Activity owner, EditMode editMode, String areaCode) {
        this.owner = owner;
        this.editMode = editMode;
        this.areaCode = areaCode;
    }

    
    /////////////////////////////////////////
    // Sub Routines
    /////////////////////////////////////////
    public void showDatePickerDialog(OnDateTimeSetCompletedListener listener) {
        // The year field stays visible.
        showDatePickerDialog(listener, true);
    }
    
    /**
     * DatePickerダイアログを表示
     * @param listener 入力完了や、キャンセル操作完了イベントのリスナー
     */
    public void showDatePickerDialog(final OnDateTimeSetCompletedListener listener, boolean showYear) {
        datePickerCancelBtnClicked = false;
        datePickerDoneBtnClicked = false;
        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The call is ignored after Cancel or Back, or once a date was already delivered,
                // so the listener sees at most one onSetCompleted per show and none after
                // cancelling.
                if (datePickerCancelBtnClicked) return;
                if (datePickerDoneBtnClicked) return;
                sendNClickEvent("donebutton");
                if (listener != null) {
                    // DatePicker months are zero-based, so January arrives as 0 and is passed on
                    // as 1.
                    listener.onSetCompleted(new DateTimeProperties(year, monthOfYear+1, dayOfMonth));
                }
                datePickerDoneBtnClicked = true;
            }
        };
        
        
        // The dialog opens on today's date.
        Calendar cal = Calendar.getInstance();
        @SuppressWarnings("deprecation")
        DatePickerDialog picker;
        // API 11 and later get the Holo Light themed dialog; older versions use the constructor
        // without a theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            picker = new DatePickerDialog(owner, DatePickerDialog.THEME_HOLO_LIGHT, dateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        } else {
            picker = new DatePickerDialog(owner, dateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        }
        
        picker.setTitle(R.string.enter_date);
        // The dialog is its own click handler, so Done goes through its built-in handling, which
        // reports the picked date to dateSetListener.
        picker.setButton(DatePickerDialog.BUTTON_POSITIVE, owner.getString(R.string.done), picker);
        picker.setButton(DatePickerDialog.BUTTON_NEGATIVE, owner.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendNClickEvent("cancelbutton");
                datePickerCancelBtnClicked = true;
                if (listener != null) listener.onCancel();
            }
        });
        picker.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the key-up of Back counts, so one press is logged and cancelled once;
                // returning false keeps the dialog's own Back handling in place.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    sendNClickEvent("backbutton");
                    datePickerCancelBtnClicked = true;
                    if (listener != null) listener.onCancel();
                }
                return false;
            }
        });
        
        setYearPickerVisbility(picker, showYear);
        
        AlertDialogHelper.showDialogSafely(picker, owner);
    }

    private void setYearPickerVisbility(@SuppressWarnings("deprecation") DatePickerDialog picker, boolean showYear) {
        // Nothing happens when showYear is true.
        if (picker != null && !showYear) {
            @SuppressWarnings("deprecation")
            final DatePicker dp = picker.getDatePicker();
            try {
                // The fields declared by the picker's concrete class are scanned for the year
                // control under either of two names, made accessible and hidden; if no field
                // matches, nothing changes, and any failure is swallowed so the year simply stays
                // visible.
                Field[] dateFields = dp.getClass().getDeclaredFields();
                for (Field datePickerDialogField : dateFields) {
                    if (datePickerDialogField.getName().equals("mYearPicker") || datePickerDialogField.getName().equals("mYearSpinner")) {
                        datePickerDialogField.setAccessible(true);
                        Object yearPicker = new Object();
                        yearPicker = datePickerDialogField.get(dp);
                        ((View) yearPicker).setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * TimePickerダイアログを表示
     * @param listener 入力完了や、キャンセル操作完了イベントのリスナー
     * @param is24HourView 時刻を24時間制で入力するか
     */
    public void showTimePickerDialog(@SuppressWarnings("hiding") final OnDateTimeSetCompletedListener listener, final boolean is24HourView) {
        // This is the same reset as for the date picker, so each new show can deliver again.
        timePickerCancelBtnClicked = false;
        timePickerDoneBtnClicked = false;
        TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Control passes to the outer onTimeSet, which holds the guards and the 12-hour
                // conversion.
                DateTimePicker.this.onTimeSet(listener, is24HourView, hourOfDay, minute);
            }
        };
        
        // 初期値を現在の時刻で設定
        Calendar cal = Calendar.getInstance();
        @SuppressWarnings("deprecation")
        TimePickerDialog pickerDialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            pickerDialog = new TimePickerDialog(owner, TimePickerDialog.THEME_HOLO_LIGHT, timeSetListener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), is24HourView);
        } else {
            pickerDialog = new TimePickerDialog(owner, timeSetListener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), is24HourView);
        }
        
        pickerDialog.setTitle(R.string.enter_time);
        pickerDialog.setButton(TimePickerDialog.BUTTON_POSITIVE, owner.getString(R.string.done), pickerDialog);
        pickerDialog.setButton(TimePickerDialog.BUTTON_NEGATIVE, owner.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendNClickEvent("cancelbutton");
                timePickerCancelBtnClicked = true;
                if (listener != null) listener.onCancel();
            }
        });
        pickerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    sendNClickEvent("backbutton");
                    timePickerCancelBtnClicked = true;
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
                return false;
            }
        });
        
        AlertDialogHelper.showDialogSafely(pickerDialog, owner);
    }

    private void onTimeSet(OnDateTimeSetCompletedListener listener, final boolean is24HourView, int hourOfDay, int minute) {
        // These are the same guards as in onDateSet: nothing is delivered after Cancel or Back, or
        // twice in one show.
        if (timePickerCancelBtnClicked) return;
        if (timePickerDoneBtnClicked) return;
        // The time is placed on today's date only to derive AM/PM and the 12-hour hour.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        int hour = hourOfDay;
        HourType hourType;
        if (!is24HourView) {
            // AM_PM follows HOUR_OF_DAY, e.g. 0 and 11 give AM, 12 and 23 give PM.
            if (cal.get(Calendar.AM_PM) == Calendar.AM) {
                hourType = HourType.AM;
            } else {
                hourType = HourType.PM;
            }
            // HOURが0（0時台・12時台）のときは12時
            if (cal.get(Calendar.HOUR) == 0) {
                hour = 12;
            } else {
                // HOUR runs from 0 to 11, so hourOfDay 13 becomes 1 PM and 23 becomes 11 PM.
                hour = cal.get(Calendar.HOUR);
            }
        } else {
            // In 24-hour mode hourOfDay passes through unchanged, e.g. 13 stays 13, with no AM/PM
            // marker.
            hourType = HourType.NONE;
        }
        
        if (listener != null) {
            listener.onSetCompleted(new DateTimeProperties(hourType, hour, minute));
        }
        // This is set after the listener returns, so the guard blocks only later callbacks.
        timePickerDoneBtnClicked = true;
    }

    private void sendNClickEvent(String itemCode) {
        // Events go out only when an area code was given; with a null or blank code the presses
        // are not recorded.
        if (!StringUtils.isBlank(areaCode)) {
            NStatHelper.sendEvent(editMode, areaCode, itemCode);
        }
    }
}
