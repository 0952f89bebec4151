package com.qualavex.itb;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Парсер команд пользователя на генерацию задачи.
 * Этот класс отвечает за извлечение информации о задаче
 * из введенной пользователем строки, такой как создание,
 * тип задачи, важность, дату и время начала и завершения,
 * а также заголовок.
 */
class NaturalLanguageTaskParser {

    /**
     * Мапа месяцев для разных языков.
     */
    private static Map<String, Integer> MONTH_MAP = new HashMap<>();

    /**
     * Список фраз, указывающих на следующий год.
     */
    private static final List<String> NEXT_YEAR_PHRASES = Arrays.asList(
            "next year", "in the next year", "for next year",
            "на следующий год", "в следующем году", "следующего года"
    );

    /**
     * Список фраз, указывающих на текущий год.
     */
    private static final List<String> CURRENT_YEAR_PHRASES = Arrays.asList(
            "this year", "in this year", "for this year",
            "этого года", "в этом году"
    );

    /**
     * Список префиксов для заголовка задачи.
     */
    private static final List<String> TITLE_PREFIXES = Arrays.asList(
            "title will be ", "title ", "called ", "name ", "named ",
            "с названием ", "название будет ", "называется ", "название "
    );

    /**
     * Список ключевых слов для типа задачи.
     */
    private static final List<String> TYPE_TASK = Arrays.asList(
            "task", "todo", "задачу", "задача", "сделать"
    );

    /**
     * Список ключевых слов для типа события.
     */
    private static final List<String> TYPE_EVENT = Arrays.asList(
            "event", "meeting", "appointment", "событие", "встречу", "запланируй"
    );

    /**
     * Список ключевых слов для команды задачи.
     */
    private static final List<String> COMMAND = Arrays.asList(
            "create", "add", "schedule", "plan", "создаём", "создать", "создай", "запланир"
    );

    /**
     * Список ключевых слов для личного доступа.
     */
    private static final List<String> TYPE_ACCESS_PRIVATE = Arrays.asList(
            "personal", "private", "for myself", "личную", "личная", "для себя"
    );

    /**
     * Список ключевых слов для рабочего доступа.
     */
    private static final List<String> TYPE_ACCESS_WORK = Arrays.asList(
            "work", "business", "working", "рабочую", "рабочая"
    );

    /**
     * Список ключевых слов для высокой важности.
     */
    private static final List<String> TYPE_IMPORTANT = Arrays.asList(
            "important", "важн"
    );

    /**
     * Список ключевых слов для срочной важности.
     */
    private static final List<String> TYPE_URGENT = Arrays.asList(
            "urgent", "срочн"
    );

    /**
     * Список ключевых слов для обозначения даты "сегодня".
     */
    private static final List<String> TYPE_DATE_TODAY = Arrays.asList(
            "today", "now", "сегодня", "на сегодня", "сейчас", "на сейчас"
    );

    /**
     * Список ключевых слов для обозначения даты "послезавтра".
     */
    private static final List<String> TYPE_DATE_TOMORROW2 = Arrays.asList(
            "day after tomorrow", "на послезавтра", "послезавтра"
    );

    /**
     * Список ключевых слов для обозначения даты "завтра".
     */
    private static final List<String> TYPE_DATE_TOMORROW = Arrays.asList(
            "tomorrow", "на завтра", "завтра"
    );

    /**
     * Список ключевых слов для обозначения времени "сейчас".
     */
    private static final List<String> TYPE_TIME_NOW = Arrays.asList(
            "now", "сейчас", "прямо сейчас"
    );

    /**
     * Список ключевых слов для обозначения времени "конец рабочего дня".
     */
    private static final List<String> TYPE_TIME_END = Arrays.asList(
            "end of day", "end of the day", "end of workday", "end of working day",
            "до конца рабочего дня", "до конца дня"
    );

    /**
     * Текущая дата.
     */
    private final LocalDate today = LocalDate.now();

    /**
     * Время окончания рабочего дня.
     */
    String lastWorkingTime = null;

    /**
     * Исходный введенный текст от пользователя.
     */
    private final String rawText;

    /**
     * Id языка для определения мапы месяцев.
     */
    private int langId = 0;

    /**
     * Конструктор парсера.
     *
     * @param input         Исходный текст для парсинга.
     * @param lastWorkingTime Время окончания рабочего дня.
     * @param language      Язык пользователя.
     */
    public NaturalLanguageTaskParser(String input, String lastWorkingTime, int language) {
        // Every keyword list is lower case, so the contains checks depend on this step. A null
        // input throws here.
        this.rawText = input.toLowerCase();  // Приведение текста к нижнему регистру
        this.lastWorkingTime = lastWorkingTime;
        langId = language;
        setMonthMap();
    }

    /**
     * Устанавливает мапу месяцев в зависимости от языка.
     */
    private void setMonthMap(){
        // Language 1 fills English month names and 2 fills Russian ones in the form that follows a
        // day number. Any other id leaves the map as it is, and the date and time patterns stay
        // empty.
        switch (langId) {
            case 1:
                MONTH_MAP = new HashMap<>();
                MONTH_MAP.put("january", 1);
                MONTH_MAP.put("february", 2);
                MONTH_MAP.put("march", 3);
                MONTH_MAP.put("april", 4);
                MONTH_MAP.put("may", 5);
                MONTH_MAP.put("june", 6);
                MONTH_MAP.put("july", 7);
                MONTH_MAP.put("august", 8);
                MONTH_MAP.put("september", 9);
                MONTH_MAP.put("october", 10);
                MONTH_MAP.put("november", 11);
                MONTH_MAP.put("december", 12);
                break;
            case 2:
                MONTH_MAP = new HashMap<>();
                MONTH_MAP.put("января", 1);
                MONTH_MAP.put("февраля",2);
                MONTH_MAP.put("марта",3);
                MONTH_MAP.put("апреля",4);
                MONTH_MAP.put("мая",5);
                MONTH_MAP.put("июня",6);
                MONTH_MAP.put("июля",7);
                MONTH_MAP.put("августа",8);
                MONTH_MAP.put("сентября",9);
                MONTH_MAP.put("октября",10);
                MONTH_MAP.put("ноября",11);
                MONTH_MAP.put("декабря",12);
                break;
        }
    }

    /**
     * Основной метод парсинга, который возвращает структуру TaskData с
     * извлеченной информацией о задаче.
     *
     * @return Объект с данными задачи.
     */
    public TaskData parse() {
        // The extractors read only rawText and today, so their order here does not matter.
        Boolean isCreate = extractCreate();
        int typeId = extractTypeId();
        int isPrivate = extractIsPrivate();
        int importanceId = extractImportanceId();
        LocalDate date = extractDate();
        LocalTime timeStart = extractTimeStart();
        LocalTime timeEnd = extractTimeEnd();
        String title = extractTitle();

        return new TaskData(typeId, isPrivate, importanceId, title, date, timeStart, timeEnd, isCreate);
    }

    /**
     * Извлекает команду создания.
     *
     * @return true если найдена команда создания, иначе false.
     */
    private Boolean extractCreate() {
        // Keywords match as substrings anywhere in the text, not as whole words. This applies to
        // every list check in this class.
        return COMMAND.stream().anyMatch(rawText::contains);
    }

    /**
     * Извлекает тип задачи из текста.
     *
     * @return тип задачи (1 - задача, 2 - событие).
     */
    private int extractTypeId() {
        // Task words are checked first, so text with both task and event words gives 1.
        if (TYPE_TASK.stream().anyMatch(rawText::contains)) return TaskData.TYPE_TASK;
        if (TYPE_EVENT.stream().anyMatch(rawText::contains)) return TaskData.TYPE_EVENT;
        return TaskData.TYPE_TASK;  // по умолчанию - тип "Task"
    }

    /**
     * Извлекает доступ к задаче (частная или рабочая).
     *
     * @return 1 - частная, 0 - рабочая.
     */
    private int extractIsPrivate() {
        // Private wins when both private and work words appear. With neither, the result is 0.
        if (TYPE_ACCESS_PRIVATE.stream().anyMatch(rawText::contains)) return TaskData.ACCESS_PRIVATE;
        if (TYPE_ACCESS_WORK.stream().anyMatch(rawText::contains)) return TaskData.ACCESS_WORK;
        return TaskData.ACCESS_WORK;  // по умолчанию - рабочая
    }

    /**
     * Извлекает важность задачи.
     *
     * @return 1 - обычная, 2 - важная, 3 - срочная.
     */
    private int extractImportanceId() {
        // Important is checked before urgent, so text with both gives 2, not 3.
        if (TYPE_IMPORTANT.stream().anyMatch(rawText::contains)) return TaskData.IMPORTANCE_IMPORTANT;
        if (TYPE_URGENT.stream().anyMatch(rawText::contains)) return TaskData.IMPORTANCE_URGENT;
        return TaskData.IMPORTANCE_ORDINARY;  // по умолчанию - обычная
    }

    /**
     * Извлекает дату из текста.
     *
     * @return дата задачи, если она найдена.
     */
    private LocalDate extractDate() {
        // "now" is also a today word, so a start time of "now" also sets today's date.
        if (TYPE_DATE_TODAY.stream().anyMatch(rawText::contains)) return today;
        // This check must come before the tomorrow check, because every day-after-tomorrow phrase
        // contains "tomorrow" or "завтра".
        if (TYPE_DATE_TOMORROW2.stream().anyMatch(rawText::contains)) return today.plusDays(2);
        if (TYPE_DATE_TOMORROW.stream().anyMatch(rawText::contains)) return today.plusDays(1);

        int year = today.getYear();
        // A next-year phrase wins when both kinds appear. With neither, the current year is used.
        boolean nextYearContains = NEXT_YEAR_PHRASES.stream().anyMatch(rawText::contains);
        boolean currentYearContains = CURRENT_YEAR_PHRASES.stream().anyMatch(rawText::contains);
        if (nextYearContains) {
            year = today.getYear() + 1;
        } else if (currentYearContains) {
            year = today.getYear();
        }
        String rxPatternDate = "";
        switch (langId) {
            case 1:
                // Groups 1-3 hold day, month and year for "5 march [yyyy]". Groups 4-6 hold month,
                // day and year for "march 5 [yyyy]".
                rxPatternDate = "(?:on\\s*)?(\\d{1,2})\\s+(" + String.join("|", MONTH_MAP.keySet()) + ")(?:\\s+(\\d{4}))?" +
                        "|(?:on\\s*)?(" + String.join("|", MONTH_MAP.keySet()) + ")\\s+(\\d{1,2})(?:\\s+(\\d{4}))?";
                break;
            case 2:
                // Only the day-first order is accepted, so group 1 is always set on a match.
                rxPatternDate = "(?:на\\s*)?(\\d{1,2})\\s+(" + String.join("|", MONTH_MAP.keySet()) + ")(?:\\s+(\\d{4}))?";
                break;
        }
        // With an empty pattern, as for an unknown language, find() succeeds at once and group(5)
        // then throws, so the result is null.
        Matcher dateMatcher = Pattern.compile(rxPatternDate).matcher(rawText);
        if (dateMatcher.find()) {
            try {
                int day, month;
                // Формат "день месяц [год]" или "месяц день [год]"
                if (dateMatcher.group(1) != null) {
                    day = Integer.parseInt(dateMatcher.group(1));
                    month = getMonthNumber(dateMatcher.group(2));
                } else {
                    day = Integer.parseInt(dateMatcher.group(5));
                    month = getMonthNumber(dateMatcher.group(4));
                }
                String yearString = dateMatcher.group(1) != null ? dateMatcher.group(3) : dateMatcher.group(6);
                // An impossible day, such as 31 with February, throws here and ends in null
                // through the catch.
                LocalDate extractedDate = LocalDate.of(yearString != null ? Integer.parseInt(yearString) : year, month, day);
                // Without an explicit year or a this-year phrase, a date that has already passed
                // moves one year on. Typed on 20 June, "5 march" gives 5 March of next year.
                return (yearString == null && !currentYearContains && extractedDate.isBefore(today)) ? extractedDate.plusYears(1) : extractedDate;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }


    /**
     * Получает номер месяца по его названию.
     *
     * @param name Название месяца.
     * @return Номер месяца (1-12).
     */
    private int getMonthNumber(String name) {
        // Falls back to the current month when the name is not a key.
        return MONTH_MAP.getOrDefault(name, today.getMonthValue());
    }

    /**
     * Извлекает время начала из текста.
     *
     * @return время начала задачи.
     */

    private LocalTime extractTimeStart() {
        // "now" overrides any explicit start time. It is read at call time and truncated to whole
        // minutes.
        if (TYPE_TIME_NOW.stream().anyMatch(rawText::contains)){
            return LocalTime.now().truncatedTo(ChronoUnit.MINUTES);
        }
        String rxPatternTimeStart = "";
        switch (langId) {
            case 1:
                // Group 2 holds the hours. Group 3 holds minutes after a colon, and group 4 holds
                // minutes in the "N hours M minutes" form. Each takes at most two digits.
                rxPatternTimeStart = "(at|from|start|begin|starts)\\s*(\\d{1,2})(?::(\\d{2}))?\\s*(?:hour(?:s)?(?:\\s*(\\d{1,2})\\s*minute(?:s))?)?";
                break;
            case 2:
                // A day number followed by a month, as in "на 5 марта", is a date, not an hour.
                rxPatternTimeStart = "(с|на)\\s*(\\d{1,2}+)(?!\\s+(?:" + String.join("|", MONTH_MAP.keySet()) + "))(?::(\\d{2}))?\\s*(?:час(?:ов|а)?(?:\\s*(\\d{1,2})\\s*минут)?)?";
                break;
        }
        // An empty pattern matches at once and group(2) then throws, so an unknown language
        // returns null.
        Matcher timeMatcherStart = Pattern.compile(rxPatternTimeStart, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(rawText);
        if (timeMatcherStart.find()) {
            try {
                int hours = Integer.parseInt(timeMatcherStart.group(2));
                String minutesRaw = timeMatcherStart.group(3);
                String minutesRaw2 = timeMatcherStart.group(4);
                int minutes = 0;
                // Colon minutes take priority over spelled-out minutes.
                if (minutesRaw != null) {
                    minutes = Integer.parseInt(minutesRaw);
                } else if (minutesRaw2 != null) {
                    minutes = Integer.parseInt(minutesRaw2);
                }
                // Out-of-range values are clamped, not rejected: "at 25:70" gives 23:59.
                if (hours > 23) hours = 23;
                if (minutes > 59) minutes = 59;
                return LocalTime.of(hours, minutes);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Извлекает время завершения из текста.
     *
     * @return время завершения задачи.
     */
    private LocalTime extractTimeEnd() {
        // lastWorkingTime must be text that LocalTime.parse accepts, such as "18:00". This call is
        // outside the try, so a bad value escapes parse(). When it is null, end-of-day phrases are
        // ignored.
        if (lastWorkingTime != null && TYPE_TIME_END.stream().anyMatch(rawText::contains)){
            return LocalTime.parse(lastWorkingTime);
        }
        String rxPatternTimeEnd = "";
        switch (langId) {
            case 1:
                // The group layout matches the start-time pattern, with end keywords in front.
                rxPatternTimeEnd = "(to|until|till|end|finishes)\\s*(\\d{1,2})(?::(\\d{2}))?\\s*(?:hour(?:s)?(?:\\s*(\\d{1,2})\\s*minute(?:s))?)?";
                break;
            case 2:
                rxPatternTimeEnd = "(до|по)\\s*(\\d{1,2})(?::(\\d{2}))?\\s*(?:час(?:ов|а)?(?:\\s*(\\d{1,2})\\s*минут)?)?";
                break;
        }
        Matcher timeMatcherEnd = Pattern.compile(rxPatternTimeEnd, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(rawText);
        if (timeMatcherEnd.find()) {
            try {
                int hours = Integer.parseInt(timeMatcherEnd.group(2));
                String minutesRaw = timeMatcherEnd.group(3);
                String minutesRaw2 = timeMatcherEnd.group(4);
                int minutes = 0;
                if (minutesRaw != null) {
                    minutes = Integer.parseInt(minutesRaw);
                } else if (minutesRaw2 != null) {
                    minutes = Integer.parseInt(minutesRaw2);
                }

                // Same clamping as for start time: "until 30" gives 23:00.
                if (hours > 23) hours = 23;
                if (minutes > 59) minutes = 59;

                return LocalTime.of(hours, minutes);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Извлекает заголовок задачи.
     *
     * @return заголовок задачи, если он найден.
     */
    private String extractTitle() {
        String containedPrefix = null;
        int startIndex = -1;

        // Prefixes are tried in list order, a longer one before the shorter one it starts with.
        // The first one found anywhere wins, not the one that comes earliest in the text.
        for (String prefix : TITLE_PREFIXES) {
            startIndex = rawText.indexOf(prefix);
            if (startIndex != -1) {
                containedPrefix = prefix;
                break;
            }
        }
        if (containedPrefix == null) {
            return null;
        }

        // The title runs to the nearest delimiter after the prefix, or to the end of the text:
        // "add task called buy milk at 5" gives "buy milk".
        int endIndex = rawText.length();
        startIndex += containedPrefix.length();
        switch (langId) {
            case 1:
                int andIndex = rawText.indexOf(" and ", startIndex);
                int onIndex = rawText.indexOf(" on ", startIndex);
                int fromIndex = rawText.indexOf(" from ", startIndex);
                int atIndex = rawText.indexOf(" at ", startIndex);

                // The > startIndex tests skip delimiters that are absent (-1).
                if (andIndex > startIndex) endIndex = Math.min(endIndex, andIndex);
                if (onIndex > startIndex) endIndex = Math.min(endIndex, onIndex);
                if (fromIndex > startIndex) endIndex = Math.min(endIndex, fromIndex);
                if (atIndex > startIndex) endIndex = Math.min(endIndex, atIndex);
                break;
            case 2:
                int andIndexRu = rawText.indexOf(" и ", startIndex);
                int onIndexRu = rawText.indexOf(" на ", startIndex);
                int fromIndexRu = rawText.indexOf(" с ", startIndex);
                int fullIndexRu = rawText.indexOf(" и временем", startIndex);

                if (andIndexRu > startIndex) endIndex = Math.min(endIndex, andIndexRu);
                if (onIndexRu > startIndex) endIndex = Math.min(endIndex, onIndexRu);
                if (fromIndexRu > startIndex) endIndex = Math.min(endIndex, fromIndexRu);
                if (fullIndexRu > startIndex && fullIndexRu < endIndex) endIndex = fullIndexRu;
                break;
        }

        // Returns null when nothing follows the prefix. The title keeps the lower case of rawText.
        return startIndex >= endIndex ? null : rawText.substring(startIndex, endIndex).trim();
    }
}
