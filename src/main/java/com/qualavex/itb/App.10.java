package com.qualavex.itb;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method relies on db and mContext, and exportData also on sPref, so these must be set
 * before use.
 */
public class App {
    public String token;
    public String device_id;
    private Context mContext;
    SharedPreferences sPref;
    private SQLiteDatabase db;
    ProgressDialog pd;
    public String accountId;
    public String langCode;
    public Integer langId;

    public void exportData()
    {
        SharedPreferences.Editor ed;
        ed = sPref.edit();
        // Set before the worker starts so the flag is already present while events are read.
        ed.putInt("blockSync", 1);
        ed.apply();

        pd = new ProgressDialog(mContext);
        pd.setTitle("Export");
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setIndeterminate(false);
        pd.setCancelable(false);
        pd.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray jsonArray = new JSONArray();
                String sql = "select * from events where is_private=1 and table_id is null ";
                sql += "order by id asc";
                Cursor cursor = db.rawQuery(sql, null);
                List<String> columnStrings = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
                int i=0;
                // The maximum equals the row count, so the bar is full after the last event.
                pd.setMax(cursor.getCount());
                while(cursor.moveToNext()) {
                    String event_id = cursor.getString(cursor.getColumnIndex("id"));
                    JSONObject jsonObject = new JSONObject();
                    try {

                        for(int k=0; k<columnStrings.size(); k++) {
                            jsonObject.put(columnStrings.get(k), cursor.getString(cursor.getColumnIndex(columnStrings.get(k))));
                        }

                        // getExportData returns null when an event has no child rows, and
                        // JSONObject.put with a null value removes the key, so such events simply
                        // lack "comments", "statuses", "notification" or "attachments".
                        jsonObject.put("comments", getExportData("select * from event_comments where event_id=" + event_id + " order by id asc"));
                        jsonObject.put("statuses", getExportData("select * from event_statuses where event_id=" + event_id + " order by id asc"));
                        jsonObject.put("notification", getExportData("select * from event_notify where event_id=" + event_id + " order by id asc"));
                        jsonObject.put("attachments", getExportData("select * from event_attachments where event_id=" + event_id + " order by id asc"));
                    } catch (JSONException e) {
                        SharedPreferences.Editor ed;
                        ed = sPref.edit();
                        // putString with a null value removes the key, so this also clears the int
                        // written at the start. Every exit path of the export thread does the same
                        // before broadcasting.
                        ed.putString("blockSync", null);
                        ed.apply();

                        Intent intent = new Intent("AppBroadcast");
                        intent.putExtra("action", "SEND_ALERT_EXPORT");
                        intent.putExtra("error", 1);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        return;
                    }
                    i++;
                    jsonArray.put(jsonObject);
                    pd.incrementProgressBy(1);
                }
                cursor.close();

                // Nothing is written when there are no matching events, but the success broadcast
                // still goes out with countRec "0".
                if(i>0) {
                    // Names have one-second resolution, so two exports in the same second target
                    // the same file.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");

                    String result = Environment.getExternalStorageDirectory().getAbsolutePath() +
                            "/Download/" + sdf.format(new Date()) + ".itb";
                    try {
                        if (!new File(result).exists()) {
                            new File(result).createNewFile();
                        }
                        // The file holds Crypter.encrypt output of the whole array as UTF-8 text.
                        Files.write(Paths.get(result), Crypter.encrypt(jsonArray.toString()).getBytes(StandardCharsets.UTF_8), StandardOpenOption.WRITE);
                        pd.dismiss();
                    } catch (IOException e) {
                        pd.dismiss();
                        File file = new File(result);
                        if (file.exists()) {
                            file.delete();
                        }
                        SharedPreferences.Editor ed;
                        ed = sPref.edit();
                        ed.putString("blockSync", null);
                        ed.apply();

                        Intent intent = new Intent("AppBroadcast");
                        intent.putExtra("action", "SEND_ALERT_EXPORT");
                        intent.putExtra("error", 1);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        return;
                    }
                }

                SharedPreferences.Editor ed;
                ed = sPref.edit();
                ed.putString("blockSync", null);
                ed.apply();

                Intent intent = new Intent("AppBroadcast");
                intent.putExtra("action", "SEND_ALERT_EXPORT");
                // Success carries the count as a String extra; failures carry the int extra error
                // = 1 instead.
                intent.putExtra("countRec", String.valueOf(i));
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        }).start();

    }

    /**
     * Returns null when the query has no rows, otherwise a JSONArray with every column as a
     * string. A row that fails JSON conversion is skipped and the rest are kept. Object is the
     * return type so both results fit.
     */
    private Object getExportData(String sql)
    {
        JSONArray jsonArray = new JSONArray();
        Cursor cursor = db.rawQuery(sql, null);
        List<String> columnStrings = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
        if(cursor.getCount()==0){
            cursor.close();
            return null;
        }
        while(cursor.moveToNext()) {
            JSONObject jsonObject = new JSONObject();
            try {
                for(int k=0; k<columnStrings.size(); k++) {
                    jsonObject.put(columnStrings.get(k), cursor.getString(cursor.getColumnIndex(columnStrings.get(k))));
                }
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        cursor.close();
        return jsonArray;
    }

    /**
     * Returns the local id for an itb_id, or null if none matches. Only the first row is used.
     */
    private String getId_by_ItbId(String itb_id)
    {
        String result = null;
        Cursor cursor = db.rawQuery("select id from events where itb_id=?", new String[]{itb_id});
        if(cursor.getCount()>0) {
            cursor.moveToNext();
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Reverse of getId_by_ItbId: local id to itb_id, or null if none matches.
     */
    private String getItbId_by_Id(String id)
    {
        String result = null;
        Cursor cursor = db.rawQuery("select itb_id from events where id=?", new String[]{id});
        if(cursor.getCount()>0) {
            cursor.moveToNext();
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Uploads the local app.db as the multipart field "file". token and device_id go in the query
     * string. Failures are only logged and nothing is returned.
     */
    private void sendDBtoServer()
    {
        HttpsURLConnection connection;
        DataOutputStream dataOutputStream;
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary =  "*****";

        int bytesRead, bytesAvailable, bufferSize;
        byte[] buffer;
        int maxBufferSize = 4*1024*1024;



        try {


            URL url = new URL(AppActivity.URL_API + "apptask/default/send-db-to-server?token=" + token + "&device_id=" + device_id);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setConnectTimeout(30000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            // Use a post method.
            connection.setRequestMethod("POST");

            connection.setRequestProperty( "Connection", "Keep-Alive");
            connection.setRequestProperty("ENCTYPE", "multipart/form-data");
            connection.setRequestProperty("Transfer-Encoding", "chunked");
            // Chunked streaming sends the body as it is written instead of buffering the whole
            // file to compute a length.
            connection.setChunkedStreamingMode(1024);
            connection.setRequestProperty( "Content-Type", "multipart/form-data; boundary=" + boundary);

            dataOutputStream = new DataOutputStream( connection.getOutputStream() );

            // Multipart layout: "--*****", part headers, a blank line, the file bytes, then
            // "\r\n--*****--\r\n" closes the body.
            dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" +
                    "file" + "\";filename=\"" + "app.db" + "\"" + lineEnd);
            dataOutputStream.writeBytes(lineEnd);

            String path = mContext.getFilesDir().getPath() + "/app.db";
            FileInputStream fileInputStream = new FileInputStream(new File(path) );

            // For a file stream, available() gives the remaining bytes, so the buffer is the file
            // size capped at 4 MiB.
            bytesAvailable = fileInputStream.available();

            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            buffer = new byte[bufferSize];

            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            while (bytesRead > 0)
            {
                dataOutputStream.write(buffer, 0, bufferSize);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }

            dataOutputStream.writeBytes(lineEnd);
            dataOutputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            // Reading the response code completes the request. Only a 200 response has its body
            // read, and that body is not used.
            int serverResponseCode = connection.getResponseCode();
            String serverResponseMessage = connection.getResponseMessage();

            if(serverResponseCode == 200) {
                InputStreamReader is = new InputStreamReader(connection.getInputStream());
                BufferedReader bufReader = new BufferedReader(is);

                String s = "";
                String ret = "";
                while ((s = bufReader.readLine()) != null) ret += s;

            }

            dataOutputStream.flush();
            dataOutputStream.close();

        } catch (MalformedURLException ex) {
            d("MalformedURLException " + ex.getMessage());
            ex.printStackTrace();
        }

        catch (Exception ioe) {
            ioe.printStackTrace();
            d("IOException " + ioe.getMessage());
        }
    }

    static class uriAtt{
        String fileName;
        Uri    uri;
        String index;
        String src;
        boolean isCamera;
        public uriAtt (String Name, Uri link, String idx, String o_src, boolean isCam)
        {
            fileName = Name;
            uri = link;
            index = idx;
            src = o_src;
            isCamera = isCam;
        }
    }

    /**
     * Each patch goes to its own file under files/patch/, named by epoch milliseconds. mkdir
     * creates only that one level. APPEND means a second patch in the same millisecond is
     * concatenated onto the first.
     */
    private void savePatch(JSONArray patch)
    {
        String path = mContext.getFilesDir().getPath() + "/patch/";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }

        path = path + Calendar.getInstance().getTimeInMillis();
        file = new File(path);

        try {
            if (!file.exists()) {
                new File(path).createNewFile();
            }
            Files.write(Paths.get(path), patch.toString().getBytes(), StandardOpenOption.APPEND);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Errors are printed, not thrown. If the source cannot be opened, the destination is never
     * created. The input closes in the inner finally, the output in the outer one.
     */
    public static void copyFile(String source, String dest) {
        File sourceFile = new File(source);
        File destFile = new File(dest);

        InputStream in = null;
        try {
            in = new FileInputStream(sourceFile);

            OutputStream out = null;
            try {
                out = new FileOutputStream(destFile);

                try {
                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    in.close();
                }
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignores pings, messages without userId or items, and users with no local account. The view
     * is refreshed only when parsing reports a change.
     */
    public void actionFromSockets (String str) {

        try {
            JSONObject jsonObject = new JSONObject(str);
            if(jsonObject.has("ping")){
                return;
            }

            if(!jsonObject.has("userId")) {
                return;
            }
            if(!jsonObject.has("items")) {
                return;
            }

            Cursor cursor = db.rawQuery("select id from accounts where itb_id=?", new String[]{jsonObject.getString("userId")});
            if (cursor.getCount() == 0) {
                return;
            }
            cursor.moveToNext();
            // This local shadows the field accountId, so the field is left unchanged.
            String accountId = cursor.getString(0);
            cursor.close();

            if (parse_checkAction_FromServer(jsonObject.getJSONObject("items"), accountId)==0) {
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }


        updateView();
    }

    /**
     * Multi-turn voice dialog whose state lives in VoiceCommand.taskData. Edit phrases are checked
     * first, then cancel, then confirm, then free parsing. Returns 1 when the dialog ends
     * (cancelled or saved) and 0 while it continues or after a failed save.
     */
    public int voiceParseCommand(String spoken) {
        String lower = spoken.toLowerCase();

        // Команды изменения отдельных полей задачи
        Map<String, Integer> commands = Map.of(
                getMessagesByCode("voiceCommandChangeDate"), 1,
                getMessagesByCode("voiceCommandChangeStartTime"), 2,
                getMessagesByCode("voiceCommandChangeEndTime"), 3,
                getMessagesByCode("voiceCommandChangeTitle"), 4
        );

        // Map.of has no fixed iteration order, so if an utterance contains more than one edit
        // phrase, which command wins is not fixed. Map.of also throws if two message codes resolve
        // to the same text or to null.
        Optional<Map.Entry<String, Integer>> command = commands.entrySet().stream().filter(e->lower.contains(e.getKey())).findFirst();
        if (command.isPresent()) {
            switch (command.get().getValue()) {
                case 1:
                    // Clearing a field makes the flow below ask for it again. error = 1 marks the
                    // next utterance as an answer to that prompt.
                    VoiceCommand.taskData.date = null;
                    Core.speak(getMessagesByCode("voiceEnterDate"), 100);
                    break;
                case 2:
                    VoiceCommand.taskData.timeStart = null;
                    Core.speak(getMessagesByCode("voiceEnterStartTime"), 100);
                    break;
                case 3:
                    VoiceCommand.taskData.timeEnd = null;
                    Core.speak(getMessagesByCode("voiceEnterEndTime"), 100);
                    break;
                case 4:
                    VoiceCommand.taskData.title = null;
                    Core.speak(getMessagesByCode("voiceEnterTitle", ""), 100);
                    break;
            }
            VoiceCommand.taskData.error = 1;
        }
        else if (Arrays.asList(
                getMessagesByCode("voiceCommandCancel1"),
                getMessagesByCode("voiceCommandCancel2")
        ).stream().anyMatch(lower::contains)) {
            return 1;
        }
        else if (Arrays.asList(
                getMessagesByCode("voiceCommandConfirm1"),
                getMessagesByCode("voiceCommandConfirm2"),
                getMessagesByCode("voiceCommandConfirm3")
        ).stream().anyMatch(lower::contains)) {

            // Every value is sent as a string. LocalDate and LocalTime toString give ISO forms
            // such as "09:30". Notification times mirror the event's own date and times. date,
            // timeStart and timeEnd must all be set, or toString throws NullPointerException.
            String json = "{"+
                    "\"is_private\":\""+ VoiceCommand.taskData.isPrivate +"\","+
                    "\"type_id\":\""+ VoiceCommand.taskData.typeId +"\","+
                    "\"title\":\""+ VoiceCommand.taskData.title +"\","+
                    "\"description\":\"\","+
                    "\"allDay\":\"0\","+
                    "\"save_repeat_method\":\"1\","+
                    "\"repeat_method\":\"no\","+
                    "\"repeat_times\":\"1\","+
                    "\"repeat_days\":\"1\","+
                    "\"id\":\"null\","+
                    "\"start_date\":\""+ VoiceCommand.taskData.date.toString() +"\","+
                    "\"start_time\":\""+ VoiceCommand.taskData.timeStart.toString() +"\","+
                    "\"end_time\":\""+ VoiceCommand.taskData.timeEnd.toString() +"\","+
                    "\"attach\":\"{\\\"event_id\\\":null,\\\"new\\\":{},\\\"delete\\\":{}}\","+
                    "\"rel_participants\":\"[]\","+
                    "\"rel_task\":\"{}\","+
                    "\"rel_users\":\"[]\","+
                    "\"owner_users\":\"[]\","+
                    "\"importance_id\":\""+ VoiceCommand.taskData.importanceId +"\","+
                    "\"notify_time_start_date\":\""+ VoiceCommand.taskData.date.toString() +"\","+
                    "\"notify_time_start_time\":\""+ VoiceCommand.taskData.timeStart.toString() +"\","+
                    "\"notify_time_end_date\":\""+ VoiceCommand.taskData.date.toString() +"\","+
                    "\"notify_time_end_time\":\""+ VoiceCommand.taskData.timeEnd.toString() +"\","+
                    "\"is_notify\":\"0\","+
                    "\"notify_time_start_on\":\"0\","+
                    "\"notify_time_end_on\":\"0\","+
                    "\"method\":\"add-calendar-event\"}";
            if (!addEvent(json)) {
                Core.speak(getMessagesByCode("voiceErrorSave"));
                return 0;
            }
            Core.speak(getMessagesByCode("voiceSaved"));
            return 1;
        }
        else {

            String workingTime = null;
            Cursor cursor = db.rawQuery("select value from settings where key='workingTime' and account_id=? and year=" + LocalDate.now().getYear(), new String[]{accountId});
            cursor.moveToNext();
            String values = cursor.getString(0);
            if(values!=null) {
                try {
                    JSONArray jsonArray = new JSONArray(values);
                    if(jsonArray.length() > 0) {
                        JSONArray jsonArrayStartEnd = jsonArray.getJSONArray(jsonArray.length() - 1);
                        // Takes the last element of the last pair in the stored JSON, e.g.
                        // [["09:00","18:00"]] gives "18:00". If the JSON is unreadable,
                        // workingTime stays null.
                        workingTime = LocalTime.parse(jsonArrayStartEnd.getString(jsonArrayStartEnd.length() - 1)).toString();
                    }
                }
                catch(JSONException e) {
                }
            }

            TaskData taskData = new NaturalLanguageTaskParser(lower, workingTime, langId).parse();

            // The first utterance of a dialog must parse as a create command, because it seeds the
            // shared VoiceCommand.taskData. Later utterances only fill fields that are still null.
            if(!VoiceCommand.taskData.isInit) {
                if(taskData.isCreate) {
                    VoiceCommand.taskData = taskData;
                    VoiceCommand.taskData.isInit = true;
                }
                else {
                    Core.speak(getMessagesByCode("voiceCommandInvalid"), 100);
                    return 0;
                }
            }

            // While a title is being prompted for (error == 1), any non-blank utterance is
            // accepted. Otherwise the parser must have found a title. In both cases the whole
            // lowercased utterance is stored, not the parser's title.
            if(VoiceCommand.taskData.title==null) {
                if((VoiceCommand.taskData.error==0 && taskData.title==null)
                        || (VoiceCommand.taskData.error==1 && lower.trim().isEmpty())) {
                    VoiceCommand.taskData.error = 1;
                    Core.speak(getMessagesByCode("voiceInvalidTitle"), 100);
                    return 0;
                }
                VoiceCommand.taskData.error = 0;
                VoiceCommand.taskData.title = lower;
            }
            // Unlike title and times, a missing date re-prompts without setting error.
            if(VoiceCommand.taskData.date==null) {
                if(taskData.date==null) {
                    Core.speak(getMessagesByCode("voiceEnterDate"), 100);
                    return 0;
                }
                VoiceCommand.taskData.date = taskData.date;
            }
            // A new start time must come from the parser whatever the error state. The
            // blank-utterance clause only repeats that outcome.
            if(VoiceCommand.taskData.timeStart==null) {
                if((VoiceCommand.taskData.error==0 && taskData.timeStart==null)
                        ||
                    (VoiceCommand.taskData.error==1 && taskData.timeStart==null)
                        ||
                    (VoiceCommand.taskData.error==1 && lower.trim().isEmpty())) {
                    VoiceCommand.taskData.error = 1;
                    Core.speak(getMessagesByCode("voiceEnterStartTime"), 100);
                    return 0;
                }
                VoiceCommand.taskData.error = 0;
                VoiceCommand.taskData.timeStart = taskData.timeStart;
            }
            if(VoiceCommand.taskData.timeEnd==null) {
                if((VoiceCommand.taskData.error==0 && taskData.timeEnd==null)
                        ||
                    (VoiceCommand.taskData.error==1 && taskData.timeEnd==null)
                        ||
                    (VoiceCommand.taskData.error==1 && lower.trim().isEmpty())) {
                    VoiceCommand.taskData.error = 1;
                    Core.speak(getMessagesByCode("voiceEnterEndTime"), 100);
                    return 0;
                }
                VoiceCommand.taskData.error = 0;
                VoiceCommand.taskData.timeEnd = taskData.timeEnd;
            }

            // Compared at minute precision: a 10:00 start with a 09:45 end is rejected and only
            // the end time is asked for again, while 10:00 to 10:00 is accepted.
            if (VoiceCommand.taskData.timeEnd.truncatedTo(ChronoUnit.MINUTES).isBefore(VoiceCommand.taskData.timeStart.truncatedTo(ChronoUnit.MINUTES))) {
                VoiceCommand.taskData.error = 1;
                VoiceCommand.taskData.timeEnd = null;
                Core.speak(getMessagesByCode("voiceEnterTimeError"), 100);
                return 0;
            }
            else if(VoiceCommand.taskData.date.equals(LocalDate.now())) {
                if(VoiceCommand.taskData.timeStart.truncatedTo(ChronoUnit.MINUTES).isBefore(LocalTime.now().truncatedTo(ChronoUnit.MINUTES))) {
                    VoiceCommand.taskData.date = VoiceCommand.taskData.date.plusDays(1);
                }
            }

            String text = getMessagesByCode("voiceConfirmCorrect");
            // Importance 2 and 3 get spoken wording. 1 or less removes the placeholder.
            if(VoiceCommand.taskData.importanceId>1) {

                if(VoiceCommand.taskData.importanceId==2) {
                    text = text.replaceAll("<importance>", getMessagesByCode("voiceConfirmImportant"));
                }
                if(VoiceCommand.taskData.importanceId==3) {
                    text = text.replaceAll("<importance>", getMessagesByCode("voiceConfirmUrgent"));
                }
            }
            else {
                text = text.replaceAll("<importance>", "");
            }

            if(VoiceCommand.taskData.isPrivate==1 && VoiceCommand.taskData.typeId==1) {
                text = text.replaceAll("<what>", getMessagesByCode("voiceConfirmPersonalTask"));
            }
            else if(VoiceCommand.taskData.isPrivate==0 && VoiceCommand.taskData.typeId==1) {
                text = text.replaceAll("<what>", getMessagesByCode("voiceConfirmWorkTask"));
            }
            else if(VoiceCommand.taskData.isPrivate==1 && VoiceCommand.taskData.typeId==2) {
                text = text.replaceAll("<what>", getMessagesByCode("voiceConfirmPersonalEvent"));
            }
            else if(VoiceCommand.taskData.isPrivate==0 && VoiceCommand.taskData.typeId==2) {
                text = text.replaceAll("<what>", getMessagesByCode("voiceConfirmWorkEvent"));
            }

            text = text.replaceAll("<title>", VoiceCommand.taskData.title);
            // Full weekday name, day without a leading zero and full month name, in the langCode
            // locale.
            text = text.replaceAll("<date>", VoiceCommand.taskData.date.format(DateTimeFormatter.ofPattern("EEEE, d MMMM", new Locale(langCode))));
            text = text.replaceAll("<startTime>", VoiceCommand.taskData.timeStart.toString());
            text = text.replaceAll("<endTime>", VoiceCommand.taskData.timeEnd.toString());

            Core.speak(text, 100);
        }

        // 0 keeps the dialog open for the next utterance.
        return 0;
    }

    public void d(String msg, String tag) {
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();

        // On Android the first stack frames are the VM's stack-trace call, Thread.getStackTrace
        // and this method, so index 3 is the caller of d. Calling d through another wrapper shifts
        // that index by one.
        Log.d(tag, ste[3].getClassName() + "::" + ste[3].getMethodName() + "(line:" + ste[3].getLineNumber() + ")\n" + msg);
    }

    /**
     * The single-argument form has an empty body, so messages passed here are dropped and only
     * printStackTrace output remains.
     */
    public void d(String msg)
    {
    }
}
