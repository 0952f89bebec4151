package com.qualavex.itb;

import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VoiceTest extends AppTestBase {

    /** Lets the prompt be said and the listening start, and returns what was said. */
    static String said() throws InterruptedException {
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        for (int i = 0; i < 100 && shadowOf(tts).getLastSpokenText() == null; i++) Thread.sleep(20);
        Thread.sleep(100);
        String text = shadowOf(tts).getLastSpokenText();
        shadowOf(tts).clearLastSpokenText();
        return text;
    }

    /** The user answers the recognizer that is listening now. */
    static void answer(String text) {
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text, "other")));
        shadowOf(recognizer).triggerOnResults(results);
        idle();
    }

    @Test
    public void dialogAsksParsesConfirmsAndSavesTheTask() throws Exception {
        VoiceCommand.startVoiceParseCommand(activity, app);
        assertEquals("How can I help?", said());

        answer("Create a personal task called buy milk for $5 tomorrow at 10 until 11");
        String date = LocalDate.now().plusDays(1).format(java.time.format.DateTimeFormatter.ofPattern("EEEE, d MMMM", java.util.Locale.US));
        assertEquals("Create  personal task \"buy milk for $5 tomorrow\" on " + date + " from 10:00 to 11:00. Is that correct?", said());

        answer("change end time");
        assertEquals("What time does it end?", said());
        answer("until 12");
        assertTrue(said().endsWith("from 10:00 to 12:00. Is that correct?"));

        answer("yes, correct");
        assertEquals("Saved.", said());
        assertEquals("buy milk for $5 tomorrow|" + day(1) + " 10:00:00|" + day(1) + " 12:00:00|1|1",
                scalar("select title || '|' || start || '|' || end || '|' || is_private || '|' || type_id from events"));
        assertEquals("refresh()", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void dialogRejectsAnOpeningThatCreatesNothingAndCanBeCancelled() throws Exception {
        db.execSQL("delete from settings where key='workingTime'");
        VoiceCommand.startVoiceParseCommand(activity, app);
        said();
        answer("hello there");
        assertEquals("Please say what to create.", said());
        answer("add an event named lunch");
        assertEquals("What date?", said());
        answer("cancel");
        assertEquals(null, said());
        assertEquals("0", scalar("select count(*) from events"));
    }

    @Test
    public void coreSaysATextWithoutListening() throws Exception {
        Core.speak("Hello");
        assertEquals("Hello", said());
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void parserReadsEnglishCommands() {
        TaskData task = new NaturalLanguageTaskParser("Add an urgent work meeting named budget review on march 5 from 9:30 to 11", "18:00", 1).parse();
        assertTrue(task.isCreate);
        assertEquals(2, task.typeId);
        assertEquals(0, task.isPrivate);
        assertEquals(3, task.importanceId);
        assertEquals("budget review", task.title);
        LocalDate march5 = LocalDate.of(LocalDate.now().getYear(), 3, 5);
        assertEquals(march5.isBefore(LocalDate.now()) ? march5.plusYears(1) : march5, task.date);
        assertEquals(LocalTime.of(9, 30), task.timeStart);
        assertEquals(LocalTime.of(11, 0), task.timeEnd);

        TaskData endOfDay = new NaturalLanguageTaskParser("plan a task today at 25:70 until end of day", "18:00", 1).parse();
        assertEquals(LocalDate.now(), endOfDay.date);
        assertEquals(LocalTime.of(23, 59), endOfDay.timeStart);
        assertEquals(LocalTime.of(18, 0), endOfDay.timeEnd);
        assertNull(endOfDay.title);
        assertFalse(new NaturalLanguageTaskParser("what is the weather", null, 1).parse().isCreate);
        assertEquals("lunch", new NaturalLanguageTaskParser("add a task title will be lunch", null, 1).parse().title);
    }

    @Test
    public void parserReadsRussianCommands() {
        TaskData task = new NaturalLanguageTaskParser("Создай срочную личную задачу с названием отчёт послезавтра с 9 до 10:30", null, 2).parse();
        assertTrue(task.isCreate);
        assertEquals(1, task.typeId);
        assertEquals(1, task.isPrivate);
        assertEquals(3, task.importanceId);
        assertEquals("отчёт послезавтра", task.title);
        assertEquals(LocalDate.now().plusDays(2), task.date);
        assertEquals(LocalTime.of(9, 0), task.timeStart);
        assertEquals(LocalTime.of(10, 30), task.timeEnd);

        TaskData dated = new NaturalLanguageTaskParser("запланируй встречу 31 декабря 2030", null, 2).parse();
        assertEquals(2, dated.typeId);
        assertEquals(LocalDate.of(2030, 12, 31), dated.date);
        assertEquals(LocalTime.of(10, 0), new NaturalLanguageTaskParser("создай задачу на 5 марта с 10 до 11", null, 2).parse().timeStart);
    }
}
