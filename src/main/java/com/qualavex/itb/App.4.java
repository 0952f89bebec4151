package com.qualavex.itb;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class App {

    private SQLiteDatabase db;
    private Context mContext;

    public String pathAttach;
    public List<uriAtt> attUploadUriARR;
    public Integer langId;

    /**
     * Applies an attachment change set. "delete" maps event_attachments ids to anything, "new" is
     * keyed by upload index, and "event_id" names the owning event. It returns false only when the
     * JSON cannot be read.
     */
    public boolean attApply(String attApply){
        File dir = new File(pathAttach);
        if (!dir.exists()) {
            // mkdir creates only the last path element, so the parent of pathAttach must already
            // exist.
            dir.mkdir();
        }

        try {
            JSONObject jApply = new JSONObject(attApply);

            if(jApply.has("delete")){

                JSONObject jDelete = jApply.getJSONObject("delete");

                Iterator<String> iDelete = jDelete.keys();
                while (iDelete.hasNext()) {
                    String key = iDelete.next();

                    Cursor query = db.rawQuery("select * from event_attachments where id=?", new String[]{key});
                    // Assumes the id exists. With no row the cursor stays before the first row and
                    // the getString calls below throw.
                    query.moveToNext();

                    // The local file is removed only when attachment_id is null. Rows that have an
                    // attachment_id lose their row but keep their file.
                    if(query.getString(query.getColumnIndex("attachment_id")) == null)
                        new File(query.getString(query.getColumnIndex("location"))).delete();
                    db.delete("event_attachments", "id=?", new String[]{key});

                    query.close();
                }

                // Marked once after all deletions, and only when "delete" is present.
                setNotSync(jApply.getString("event_id"));
            }

            if(jApply.has("new")){

                for(int i = 0; i < attUploadUriARR.size(); i++){

                    // Only pending uploads whose index is a key of "new" are stored. The rest are
                    // dropped when the list is reset below.
                    if(jApply.getJSONObject("new").has(attUploadUriARR.get(i).index)){

                        String ext = "";
                        String file =  attUploadUriARR.get(i).fileName;

                        // For "report.pdf" ext is "pdf". For "README" or ".profile" ext stays
                        // empty and the title becomes "<index>.", with a trailing dot.
                        int dotIndexName = file.lastIndexOf(".");
                        if (dotIndexName != -1 && file.lastIndexOf(".") != 0)
                            ext = file.substring(file.lastIndexOf(".") + 1);
                        // The stored file is named after the upload index. The original file name
                        // goes into the name column.
                        String title = attUploadUriARR.get(i).index + "." + ext;

                        String attType ="";

                        if(!attUploadUriARR.get(i).isCamera){

                            if(attUploadUriARR.get(i).src.isEmpty()){
                                // Copies in 1000-byte chunks. The loop ends when read returns -1
                                // at end of stream, or 0.
                                byte[] buffer = new byte[1000];

                                try {
                                    FileOutputStream fileOutputStream = new FileOutputStream(pathAttach + "/" + title);

                                    InputStream inputStream = mContext.getContentResolver().openInputStream(attUploadUriARR.get(i).uri);
                                    int l = 0;
                                    while ((l = inputStream.read(buffer)) > 0) {
                                        fileOutputStream.write(buffer, 0, l);
                                    }
                                    fileOutputStream.close();

                                    ContentResolver cr = mContext.getContentResolver();
                                    attType = cr.getType(attUploadUriARR.get(i).uri);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }else{
                                String filePath = pathAttach + "/" + title;

                                String srcHTTP = attUploadUriARR.get(i).src;

                                try {
                                    String url = srcHTTP.substring(0, srcHTTP.indexOf("=")+1)+ Base64.getEncoder().encodeToString(srcHTTP.substring(srcHTTP.indexOf("=")+1, srcHTTP.indexOf("&")).getBytes()) + srcHTTP.substring(srcHTTP.indexOf("&")) + "&b64=1";

                                    URL website = URI.create(url).toURL();
                                    attType = "image";

                                    try {
                                        InputStream in = website.openStream();
                                        // Files.copy needs API 26. On older devices nothing is
                                        // written to filePath, but the row is still inserted
                                        // below.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            Files.copy(in, Paths.get(filePath));
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                } catch (MalformedURLException malformedURLException) {
                                    malformedURLException.printStackTrace();
                                }
                            }
                        }else{
                            byte[] buffer = new byte[1000];

                            try {
                                FileOutputStream fileOutputStream = new FileOutputStream(pathAttach + "/" + title);

                                InputStream inputStream = new FileInputStream(attUploadUriARR.get(i).src.replace("file://",""));

                                int l = 0;
                                while ((l = inputStream.read(buffer)) > 0) {
                                    fileOutputStream.write(buffer, 0, l);
                                }
                                fileOutputStream.close();

                                // The camera capture is removed once it has been copied into
                                // pathAttach.
                                new File(attUploadUriARR.get(i).src.replace("file://","")).delete();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            attType = "image";
                        }

                        ContentValues eventAttachmentsValues = new ContentValues();
                        eventAttachmentsValues.put("event_id", jApply.getString("event_id"));
                        eventAttachmentsValues.put("location", pathAttach + "/" + title);
                        // Any MIME type containing "image", such as "image/png", is stored as
                        // "image". An empty attType is stored as "file".
                        eventAttachmentsValues.put("type", (attType.indexOf("image") > -1)? "image":"file");
                        eventAttachmentsValues.put("name", attUploadUriARR.get(i).fileName);
                        db.insert("event_attachments", null, eventAttachmentsValues);

                        setNotSync(jApply.getString("event_id"));
                    }
                }
                // The pending list is cleared only when "new" was handled.
                attUploadUriARR = new ArrayList<>();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Returns null when the event has no relations. Otherwise it returns a JSON object of relation
     * rows.
     */
    public Object getRelEvents(String eventId, boolean itb_id) {
        JSONObject eventRelations = new JSONObject();
        Cursor query;

        if(!itb_id) {
            // The union covers relations stored in either direction, and each side joins the title
            // of the other event.
            query = db.rawQuery("select event_id, rel_event_id, events.title, events.start from event_rel left join events on events.id=rel_event_id where event_id=? union select event_id, rel_event_id, events.title, events.start from event_rel left join events on events.id=event_id where rel_event_id=?", new String[]{eventId, eventId});

            if(query.getCount() == 0){
                query.close();
                return null;
            }

            while (query.moveToNext()) {
                JSONObject relEvent = new JSONObject();

                try {
                    relEvent.put("event_id", query.getString(0));
                    relEvent.put("rel_event_id", query.getString(1));
                    // Keeps the first 16 characters of start, "yyyy-MM-dd HH:mm". start must be
                    // non-null and at least that long.
                    relEvent.put("title", query.getString(2) + " (" + query.getString(3).substring(0, 16) + ")");
                    // Keyed by the event on the other side of the relation, whichever column holds
                    // it.
                    eventRelations.put((query.getString(1).equals(eventId)) ? query.getString(0) : query.getString(1), relEvent);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            query.close();
        }else{
            query = db.rawQuery("select event_id, rel_event_id, (select itb_id from events where id=event_id) as event_itb_id, (select itb_id from events where id=rel_event_id) as rel_itb_id  from event_rel where event_id=? union select event_id, rel_event_id, (select itb_id from events where id=event_id) as event_itb_id, (select itb_id from events where id=rel_event_id) as rel_itb_id  from event_rel where rel_event_id=?", new String[]{eventId, eventId});

            if(query.getCount() == 0){
                query.close();
                return null;
            }

            while (query.moveToNext()) {
                JSONObject relEvent = new JSONObject();

                try {
                    relEvent.put("event_id", query.getString(0));
                    relEvent.put("rel_event_id", query.getString(1));
                    relEvent.put("event_itb_id", query.getString(2));
                    relEvent.put("rel_itb_id", query.getString(3));

                    // Keyed by event_id, so when several rows share an event_id only the last one
                    // is kept.
                    eventRelations.put(query.getString(0), relEvent);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            query.close();
        }

        return eventRelations;
    }

    public Object getRelParticipants(String eventId, boolean show_name) {
        JSONObject participant = new JSONObject();

        Cursor query = db.rawQuery("select itb_id, nickname from event_participants left join crm_org on crm_org.itb_id=crm_id where event_id=?", new String[]{eventId});

        if(query.getCount() == 0){
            query.close();
            return null;
        }

        while (query.moveToNext()) {
            try {
                // When show_name is true the nickname is replaced by "-".
                if(!show_name)
                    participant.put(query.getString(0), query.getString(1));
                else
                    participant.put(query.getString(0),"-");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        query.close();

        return participant;
    }

    /**
     * Unlike the other lookups, this returns an empty object rather than null when nothing
     * matches. Only the first row is used.
     */
    public Object getProjectByEvent(String eventId) {

        Cursor query = db.rawQuery("select projects.id, title, start, `end` from projects_events left join projects on projects.id=project_id where event_id=?", new String[]{eventId});

        List<String> fields = new ArrayList<>(Arrays.asList(query.getColumnNames()));
        JSONObject project = new JSONObject();

        if(query.getCount() == 0) {
            return project;
        }

        query.moveToNext();

        try {
            for(int i = 0; i < fields.size(); i++) {
                project.put(fields.get(i), query.getString(query.getColumnIndex(fields.get(i))));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return project;
    }

    public Object getRelUsers(String eventId, boolean countOnly) {
        JSONObject participant = new JSONObject();
        // langId is concatenated into the SQL. A null langId becomes "id_lang=null", which matches
        // no user.
        Cursor query = db.rawQuery("select itb_id, name, surname from event_users left join users on users.itb_id=user_id and id_lang="+ langId +" where event_id=?", new String[]{eventId});

        // The count includes rows with no matching user.
        if(countOnly){
            int cntRes = query.getCount();
            query.close();
            return cntRes;
        }

        if(query.getCount() == 0){
            query.close();
            return null;
        }

        while (query.moveToNext()) {
            try {
                // Rows whose user did not match the join have a null first column and are left
                // out.
                if(!query.isNull(0)) {
                    participant.put(query.getString(0), query.getString(1) + " " + query.getString(2));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        query.close();

        return participant;
    }

    public boolean isRel(String eventId) {
        Cursor query = db.rawQuery("select id from event_rel where event_id=? or rel_event_id=? limit 1", new String[]{eventId, eventId});

        if(query.getCount() == 0){
            query.close();
            return false;
        }else{
            return true;
        }
    }

    public Object getNotification(String eventId) {
        JSONObject rowObject = new JSONObject();

        Cursor query = db.rawQuery("select * from event_notify where event_id=?", new String[]{eventId});

        if(query.getCount() == 0){
            query.close();
            return null;
        }

        // Only the first notification row of the event is returned.
        query.moveToNext();

        try {
            rowObject.put("user_id", query.getString(query.getColumnIndex("user_id")));
            rowObject.put("is_notify", query.getString(query.getColumnIndex("is_notify")));
            rowObject.put("time_start_on", query.getString(query.getColumnIndex("time_start_on")));
            rowObject.put("time_start", query.getString(query.getColumnIndex("time_start")));
            rowObject.put("time_end_on", query.getString(query.getColumnIndex("time_end_on")));
            rowObject.put("time_end", query.getString(query.getColumnIndex("time_end")));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        query.close();

        return rowObject;
    }

    /**
     * Inserts up to repeat_times copies of an event, each offset from start_date. Nothing is
     * inserted when repeat_times is above 30 or repeat_method is unknown.
     */
    private void insert_repetitive_events(JSONObject jApply, long logEventIdLast, String itbId) {
        String startDateS=null, endDateS;
        Calendar c = Calendar.getInstance();

        // "00" is literal text, so seconds are always formatted as 00. Parsed input must end in
        // ":00", which is why ":00" is appended to start_time and end_time.
        SimpleDateFormat FormatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");
        // Settings are read for the current calendar year, whatever year the occurrences fall in.
        JSONObject settings = getSettings(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), itbId);

        try {
            if(!settings.has("weekendDays"))
                settings.put("weekendDays", "[]");
            if(!settings.has("holidays"))
                settings.put("holidays", "{}");
            if(!settings.has("workingDays"))
                settings.put("workingDays", "{}");
            if(!settings.has("workingTime"))
                settings.put("workingTime", "[]");

            int repeatTimes = jApply.getInt("repeat_times");

            if (jApply.get("repeat_method").equals("every_day") && repeatTimes <= 30) {

                int i = 1, dayOffset = 0;
                while(i<=repeatTimes){
                    if(jApply.getInt("repeat_days") == 1){
                        String day;
                        int d;
                        // Skip weekend days and holidays unless they are marked as working days
                        do {
                            // dayOffset carries over between occurrences, so each new search
                            // starts after the day last used. Every date is recomputed from
                            // start_date rather than accumulated.
                            dayOffset++;
                            c.setTime(FormatDate.parse(jApply.getString("start_date") + " " + jApply.getString("start_time") + ":00"));
                            c.add(Calendar.DATE, dayOffset);
                            startDateS = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(c.getTime());

                            day = new SimpleDateFormat("MMdd").format(c.getTime());
                            // Weekday index with Monday as 0 and Sunday as 6
                            int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
                            if(dayOfWeek == 1) d=6;
                            else d=dayOfWeek-2;

                            // The end uses start_date with end_time on the same offset, so an
                            // end_time earlier than start_time yields an end before the start.
                            c.setTime(FormatDate.parse(jApply.getString("start_date") + " " + jApply.getString("end_time") + ":00"));
                            c.add(Calendar.DATE, dayOffset);
                            endDateS = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(c.getTime());
                        } while ((settings.getString("weekendDays").contains(String.valueOf(d)) || new JSONObject(settings.getString("holidays")).has(day)) && !new JSONObject(settings.getString("workingDays")).has(day));
                    }else{
                        dayOffset++;
                        c.setTime(FormatDate.parse(jApply.getString("start_date") + " " + jApply.getString("start_time") + ":00"));
                        c.add(Calendar.DATE, dayOffset);
                        startDateS = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(c.getTime());

                        c.setTime(FormatDate.parse(jApply.getString("start_date") + " " + jApply.getString("end_time") + ":00"));
                        c.add(Calendar.DATE, dayOffset);
                        endDateS = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(c.getTime());
                    }
                    // Day repeats pass the day offset. The other methods pass the occurrence
                    // number.
                    insert_repetitive_query(logEventIdLast, startDateS, endDateS, dayOffset, 5 /* DAY */);
                    i++;
                }
            } else if (jApply.get("repeat_method").equals("every_week") && repeatTimes <= 30) {

                for (int i = 1; i <= repeatTimes; i++) {

                    c.setTime(FormatDate.parse(jApply.getString("start_date") + " " + jApply.getString("start_time") + ":00"));
                    c.add(Calendar.DATE, 7 * i);
                    startDateS = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(c.getTime());

                    c.setTime(FormatDate.parse(jApply.getString("start_date") + " " + jApply.getString("end_time") + ":00"));
                    c.add(Calendar.DATE, 7 * i);
                    endDateS = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(c.getTime());

                    insert_repetitive_query(logEventIdLast, startDateS, endDateS, i, 6 /* WEEK */);

                }
            } else if (jApply.get("repeat_method").equals("every_month") && repeatTimes <= 30) {

                for (int i = 1; i <= repeatTimes; i++) {

                    c.setTime(FormatDate.parse(jApply.getString("start_date") + " " + jApply.getString("start_time") + ":00"));
                    // Calendar clamps to the month's length. Jan 31 plus one month gives the last
                    // day of February, while plus two months gives Mar 31, because each is
                    // computed from start_date.
                    c.add(Calendar.MONTH, i);
                    startDateS = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(c.getTime());

                    c.setTime(FormatDate.parse(jApply.getString("start_date") + " " + jApply.getString("end_time") + ":00"));
                    c.add(Calendar.MONTH, i);
                    endDateS = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(c.getTime());

                    insert_repetitive_query(logEventIdLast, startDateS, endDateS, i, 2 /* MONTH */);

                }
            } else if (jApply.get("repeat_method").equals("every_year") && repeatTimes <= 30) {

                for (int i = 1; i <= repeatTimes; i++) {

                    c.setTime(FormatDate.parse(jApply.getString("start_date") + " " + jApply.getString("start_time") + ":00"));
                    c.add(Calendar.YEAR, i);
                    startDateS = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(c.getTime());

                    c.setTime(FormatDate.parse(jApply.getString("start_date") + " " + jApply.getString("end_time") + ":00"));
                    c.add(Calendar.YEAR, i);
                    endDateS = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(c.getTime());

                    insert_repetitive_query(logEventIdLast, startDateS, endDateS, i, 1 /* YEAR */);

                }
            }

        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }catch (Exception e){
            // Logs the settings in use when something other than a JSON or date error stops the
            // loop.
            d(String.valueOf(settings.toString()));
            e.printStackTrace();
        }
    }

}
