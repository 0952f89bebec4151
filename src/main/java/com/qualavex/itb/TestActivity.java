/*
 * Test screen that schedules and cancels alarm broadcasts to AppReceiver, and reads the events
 * table into a text view. Each button builds a PendingIntent with the same request code, action
 * and target class. All of them therefore share one identity: the second alarm replaces the first,
 * and the other button cancels whatever is pending. The database is prepared in onCreate, opened
 * in onResume and closed in onDestroy, so listEvents relies on onResume having run.
 */
package com.qualavex.itb;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class TestActivity extends AppCompatActivity {
    DbHelper dbHelper;
    SQLiteDatabase db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        Button btn = findViewById(R.id.btn);
        Button button = findViewById(R.id.button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                {
                    // Only the second, minute and hour are replaced. The trigger is today at
                    // 12:42:00, with the current millisecond part kept.
                    Calendar calSet = Calendar.getInstance();

                    calSet.set(Calendar.SECOND, 0);
                    calSet.set(Calendar.MINUTE, 42);
                    calSet.set(Calendar.HOUR_OF_DAY, 12);

                    long utime_check = calSet.getTimeInMillis();
                    Log.d("my", "setAlarm: "+new SimpleDateFormat("HH:mm:ss").format(calSet.getTime()));

                    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                    Intent intent = new Intent(getApplicationContext(), AppReceiver.class);
                    intent.putExtra("utime", utime_check);
                    intent.setAction("com.qualavex.itb.action.TEST");
                    // Extras are not part of PendingIntent matching. With FLAG_UPDATE_CURRENT this
                    // call rewrites the utime extra on the existing matching PendingIntent rather
                    // than creating a separate one.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                            0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                    // Cancelling first clears any alarm already registered for this PendingIntent
                    // before the new trigger time is set.
                    am.cancel(pendingIntent);
                    // RTC_WAKEUP takes wall-clock milliseconds and wakes the device. A time
                    // already past today makes the alarm fire right away.
                    am.set(AlarmManager.RTC_WAKEUP, utime_check, pendingIntent);
                }

                {
                    // Repeats the steps for 12:45. Because its PendingIntent matches the one
                    // above, the cancel below removes the 12:42 alarm, leaving only this one.
                    Calendar calSet = Calendar.getInstance();

                    calSet.set(Calendar.SECOND, 0);
                    calSet.set(Calendar.MINUTE, 45);
                    calSet.set(Calendar.HOUR_OF_DAY, 12);

                    long utime_check = calSet.getTimeInMillis();
                    Log.d("my", "setAlarm: "+new SimpleDateFormat("HH:mm:ss").format(calSet.getTime()));

                    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                    Intent intent = new Intent(getApplicationContext(), AppReceiver.class);
                    intent.putExtra("utime", utime_check);
                    intent.setAction("com.qualavex.itb.action.TEST");
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                            0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                    am.cancel(pendingIntent);
                    am.set(AlarmManager.RTC_WAKEUP, utime_check, pendingIntent);
                }
            }
        });

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The time computed here only reaches the log and the extra. Cancelling matches on
                // action and target, not extras.
                Calendar calSet = Calendar.getInstance();
                calSet.set(Calendar.SECOND, 0);
                calSet.set(Calendar.MINUTE, 45);
                calSet.set(Calendar.HOUR_OF_DAY, 12);
                long utime_check = calSet.getTimeInMillis();
                Log.d("my", "delAlarm: "+new SimpleDateFormat("HH:mm:ss").format(calSet.getTime()));

                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                Intent intent = new Intent(getApplicationContext(), AppReceiver.class);
                intent.putExtra("utime", utime_check);
                intent.setAction("com.qualavex.itb.action.TEST");
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                        0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                am.cancel(pendingIntent);
            }
        });


        // create_db runs once per activity creation, before onResume opens the handle.
        dbHelper = new DbHelper(getApplicationContext());
        dbHelper.create_db();
    }

    public void onResume(){
        super.onResume();
        // The handle is reopened on every resume, and listEvents reads through it.
        db = dbHelper.open();
    }
    public void onDestroy(){
        super.onDestroy();
        db.close();
    }

    /**
     * Appends every column of every row in events as "name > value" lines, with a dashed line
     * after each row. The view is never cleared, so repeated calls keep adding text.
     */
    void listEvents() {
        TextView textView = findViewById(R.id.textView);

        Cursor cursor = db.query("events", null, null, null, null, null, null);
        List<String> dbColumns = new ArrayList<>(Arrays.asList(cursor.getColumnNames()));

        while(cursor.moveToNext()) {
            // Column names come from the same cursor, so each getColumnIndex lookup finds its
            // column.
            for(int i=0; i < dbColumns.size(); i++)
                textView.append("\r\n"+dbColumns.get(i)+" > "+cursor.getString(cursor.getColumnIndex(dbColumns.get(i))));

            textView.append("\r\n--------------");
        }

        cursor.close();
    }
}
