/*
 * Holds one parsed task or event: its kind, its work or private access, its importance, title,
 * date, start and end times, plus error and creation flags. The formatted getters turn the date
 * and times into text and return null when a value is unset. toString builds a multi-line summary
 * from those getters.
 */
package com.qualavex.itb;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

public class TaskData {
    public static final int TYPE_TASK = 1;
    public static final int TYPE_EVENT = 2;
    public static final int ACCESS_WORK = 0;
    public static final int ACCESS_PRIVATE = 1;
    public static final int IMPORTANCE_ORDINARY = 1;
    public static final int IMPORTANCE_IMPORTANT = 2;
    public static final int IMPORTANCE_URGENT = 3;

    Boolean isInit = false;
    /**
     * Never changed in this class; toString prints it as the first line of the summary.
     */
    int error = 0;
    int typeId;  // 1 - task, 2 - event
    int isPrivate;  // 0 - work, 1 - private
    int importanceId;  // 1 - обычные, 2 - важные, 3 - срочные
    String title;
    LocalDate date;
    LocalTime timeStart;
    LocalTime timeEnd;
    Boolean isCreate = false;

    /**
     * Every field is stored as given. VoiceCommand passes -1 for typeId and isPrivate, which
     * matches none of the TYPE_ or ACCESS_ constants.
     */
    public TaskData(int typeId, int isPrivate, int importanceId, String title, LocalDate date, LocalTime timeStart, LocalTime timeEnd, Boolean isCreate) {
        this.typeId = typeId;
        this.isPrivate = isPrivate;
        this.importanceId = importanceId;
        this.title = title;
        this.date = date;
        this.timeStart = timeStart;
        this.timeEnd = timeEnd;
        this.isCreate = isCreate;
    }

    public String getDateFormatted() {
        // Gives a four-digit year, two-digit month and two-digit day joined by dashes. A new
        // formatter is built on each call.
        return date != null ? date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) : null;
    }

    public String getTimeStartFormatted() {
        // Uses a 24-hour clock with minutes, so a quarter past nine in the evening becomes 21:15.
        return timeStart != null ? timeStart.format(DateTimeFormatter.ofPattern("HH:mm")) : null;
    }

    public String getTimeEndFormatted() {
        return timeEnd != null ? timeEnd.format(DateTimeFormatter.ofPattern("HH:mm")) : null;
    }

    @Override
    public String toString() {
        // Any typeId other than TYPE_TASK is labelled as an event, and any isPrivate other than
        // ACCESS_PRIVATE as work, so the -1 placeholders print as event and work.
        return "\n--- Результат парсинга ---\n"+
                " error:     " + error +
                "\n typeId:       "+ typeId + (typeId==TYPE_TASK ? " (Задача)" : " (Событие)") +
                "\n isPrivate:    "+ isPrivate + (isPrivate==ACCESS_PRIVATE ? " (Личная)" : " (Рабочая)") +
                "\n importanceId: "+ importanceId +
                "\n title:         "+ title +
                "\n date:          "+ getDateFormatted() +
                "\n timeStart:    "+ getTimeStartFormatted() +
                "\n timeEnd:      "+ getTimeEndFormatted();
    }
}
