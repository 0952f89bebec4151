-- ITB database: schema and seed. DbHelper.create_db runs it once, statement by statement.
CREATE TABLE accounts (id INTEGER PRIMARY KEY AUTOINCREMENT, device_id TEXT, name TEXT, type TEXT DEFAULT 'lite', is_active INTEGER DEFAULT 1, id_lang INTEGER, theme INTEGER DEFAULT 1, itb_id TEXT, itb_login TEXT, itb_username TEXT, token TEXT, is_admin INTEGER DEFAULT 0, is_notify INTEGER DEFAULT 1, notify_time_start INTEGER DEFAULT 15, notify_time_end INTEGER DEFAULT 15, notify_time_allday TEXT DEFAULT '09:00', notify_sound_on INTEGER DEFAULT 1, notify_speak_on INTEGER DEFAULT 0, voiceCommands_on INTEGER DEFAULT 0, isMultiAccount INTEGER DEFAULT 0, not_sync INTEGER);
CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER, itb_id TEXT, prev_itb_id TEXT, title TEXT, description TEXT, start TEXT, end TEXT, allDay INTEGER DEFAULT 0, repeat_type TEXT DEFAULT 'no', repeat_id TEXT, importance_id INTEGER, type_id INTEGER, status_id INTEGER, is_private INTEGER, is_archive INTEGER, is_assignment INTEGER, owner_user_id TEXT, initiator_user_id TEXT, not_sync INTEGER, form_id TEXT, table_id TEXT, doc_id TEXT, url TEXT, color TEXT);
CREATE TABLE event_statuses (id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, status_id INTEGER, user_id TEXT, date TEXT, is_system INTEGER);
CREATE TABLE event_comments (id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, user_id TEXT, date TEXT, text TEXT);
CREATE TABLE event_attachments (id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, attachment_id TEXT, location TEXT, type TEXT, name TEXT);
CREATE TABLE event_notify (id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, user_id TEXT, is_notify INTEGER, time_start_on INTEGER, time_start TEXT, time_end_on INTEGER, time_end TEXT);
CREATE TABLE event_rel (id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, rel_event_id INTEGER);
CREATE TABLE event_users (id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, user_id TEXT);
CREATE TABLE event_participants (id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, crm_id TEXT);
CREATE TABLE projects (id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER, itb_id TEXT, title TEXT, description TEXT, start TEXT, end TEXT, importance_id INTEGER, status_id INTEGER, is_private INTEGER, is_archive INTEGER, is_deleted INTEGER, owner_user_id TEXT, initiator_user_id TEXT, moderator_user_id TEXT, not_sync INTEGER);
CREATE TABLE projects_events (id INTEGER PRIMARY KEY AUTOINCREMENT, project_id INTEGER, event_id INTEGER);
CREATE TABLE projects_users (id INTEGER PRIMARY KEY AUTOINCREMENT, project_id INTEGER, user_id TEXT);
CREATE TABLE users (id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER, itb_id TEXT, id_lang INTEGER, email TEXT, name TEXT, surname TEXT, midname TEXT);
CREATE TABLE crm_org (id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER, itb_id TEXT, nickname TEXT, email TEXT, partner_type INTEGER, contact_type INTEGER);
CREATE TABLE settings (id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER, year TEXT, key TEXT, value TEXT, not_sync INTEGER);
CREATE TABLE logs (id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, text TEXT, event_id INTEGER, is_read INTEGER DEFAULT 0);
CREATE TABLE languages (id INTEGER PRIMARY KEY, code TEXT, name TEXT, invert INTEGER DEFAULT 0, position INTEGER);
CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, id_lang INTEGER, code TEXT, text TEXT);
CREATE TABLE list_statuses (id INTEGER, id_lang INTEGER, name TEXT, name_action TEXT, not_list INTEGER);
CREATE TABLE list_type (id INTEGER, id_lang INTEGER, name TEXT);
CREATE TABLE list_importance (id INTEGER, id_lang INTEGER, name TEXT);
CREATE TABLE list_contact_types (id INTEGER, id_lang INTEGER, name TEXT);
INSERT INTO languages (id, code, name, invert, position) VALUES (1, 'en-US', 'English', 0, 1), (2, 'ru-RU', 'Русский', 1, 2);
INSERT INTO list_statuses (id, id_lang, name, name_action, not_list) VALUES
 (1, 1, 'In progress', 'Start', NULL), (2, 1, 'Done', 'Complete', NULL), (3, 1, 'Cancelled', 'Cancel', NULL),
 (4, 1, 'Moved', 'Move', 1), (5, 1, 'Moved twice', 'Move', 1), (6, 1, 'Moved three times', 'Move', 1),
 (7, 1, 'Paused', 'Pause', NULL), (8, 1, 'Declined', 'Decline', NULL), (9, 1, 'Overdue', 'Overdue', 1),
 (1, 2, 'В работе', 'Начать', NULL), (2, 2, 'Выполнено', 'Выполнить', NULL), (3, 2, 'Отменено', 'Отменить', NULL),
 (4, 2, 'Перенесено', 'Перенести', 1), (5, 2, 'Перенесено дважды', 'Перенести', 1), (6, 2, 'Перенесено трижды', 'Перенести', 1),
 (7, 2, 'Приостановлено', 'Приостановить', NULL), (8, 2, 'Отклонено', 'Отклонить', NULL), (9, 2, 'Просрочено', 'Просрочено', 1);
INSERT INTO list_type (id, id_lang, name) VALUES (1, 1, 'Task'), (2, 1, 'Event'), (1, 2, 'Задача'), (2, 2, 'Событие');
INSERT INTO list_importance (id, id_lang, name) VALUES (1, 1, 'Ordinary'), (2, 1, 'Important'), (3, 1, 'Urgent'), (1, 2, 'Обычная'), (2, 2, 'Важная'), (3, 2, 'Срочная');
INSERT INTO list_contact_types (id, id_lang, name) VALUES (1, 1, 'Client'), (2, 1, 'Partner'), (3, 1, 'Supplier'), (1, 2, 'Клиент'), (2, 2, 'Партнёр'), (3, 2, 'Поставщик');
INSERT INTO messages (id_lang, code, text) VALUES
 (1, 'Cancel', 'Cancel'),
 (1, 'btnOk', 'OK'),
 (1, 'btnContinue', 'Continue'),
 (1, 'titleAlertError', 'Error'),
 (1, 'titleAlertExport', 'Export'),
 (1, 'titleAlertImport', 'Import'),
 (1, 'messageAlertErrorNotTypeFile', 'This is not an ITB file.'),
 (1, 'messageAlertNotReadFile', 'The file cannot be read.'),
 (1, 'messageAlertAllRecordsAlready', 'All records of the file are already in the calendar.'),
 (1, 'messageAlertAllRecordsExist', 'These records are already in the calendar:<br><LIST>'),
 (1, 'messageAlertImportCountRecords', 'New records to import: <COUNT>.'),
 (1, 'messageAlertImportDone', 'The import is finished.'),
 (1, 'messageAlertExportCountRecords', 'Records exported to Download: <COUNT>.'),
 (1, 'messageAlertExportError', 'The export failed.'),
 (1, 'messageAlertBlocked', 'Your account is blocked.'),
 (1, 'messageNewPatch', 'A database update is ready. Apply it?'),
 (1, 'alertUpdateEvent', 'Event updated: <TEXT>'),
 (1, 'alertUpdateCommentsEvent', 'New comment: <TEXT>'),
 (1, 'alertUpdateProject', 'Project updated: <TEXT>'),
 (1, 'notifyChangeStatus', '<STATUS>: <TEXT>'),
 (1, 'notifyTextStart', 'Soon, at <TIME>: <TEXT>'),
 (1, 'notifyTextStartNow', 'Starting now, <TIME>: <TEXT>'),
 (1, 'notifyTextEnd', 'Ends at <TIME>: <TEXT>'),
 (1, 'voiceHowCanIHelp', 'How can I help?'),
 (1, 'voiceEnterDate', 'What date?'),
 (1, 'voiceEnterStartTime', 'What time does it start?'),
 (1, 'voiceEnterEndTime', 'What time does it end?'),
 (1, 'voiceEnterTitle', 'What is the title?'),
 (1, 'voiceEnterTimeError', 'The end is before the start. What time does it end?'),
 (1, 'voiceInvalidTitle', 'I did not catch the title. What is the title?'),
 (1, 'voiceCommandInvalid', 'Please say what to create.'),
 (1, 'voiceErrorSave', 'It could not be saved.'),
 (1, 'voiceSaved', 'Saved.'),
 (1, 'voiceCommandChangeDate', 'change date'),
 (1, 'voiceCommandChangeStartTime', 'change start time'),
 (1, 'voiceCommandChangeEndTime', 'change end time'),
 (1, 'voiceCommandChangeTitle', 'change title'),
 (1, 'voiceCommandCancel1', 'cancel'),
 (1, 'voiceCommandCancel2', 'never mind'),
 (1, 'voiceCommandConfirm1', 'confirm'),
 (1, 'voiceCommandConfirm2', 'correct'),
 (1, 'voiceCommandConfirm3', 'save it'),
 (1, 'voiceConfirmCorrect', 'Create <importance> <what> "<title>" on <date> from <startTime> to <endTime>. Is that correct?'),
 (1, 'voiceConfirmImportant', 'an important'),
 (1, 'voiceConfirmUrgent', 'an urgent'),
 (1, 'voiceConfirmPersonalTask', 'personal task'),
 (1, 'voiceConfirmWorkTask', 'work task'),
 (1, 'voiceConfirmPersonalEvent', 'personal event'),
 (1, 'voiceConfirmWorkEvent', 'work event'),
 (2, 'Cancel', 'Отмена'),
 (2, 'btnOk', 'ОК'),
 (2, 'btnContinue', 'Продолжить'),
 (2, 'titleAlertError', 'Ошибка'),
 (2, 'titleAlertExport', 'Экспорт'),
 (2, 'titleAlertImport', 'Импорт'),
 (2, 'messageAlertErrorNotTypeFile', 'Это не файл ITB.'),
 (2, 'messageAlertNotReadFile', 'Файл не читается.'),
 (2, 'messageAlertAllRecordsAlready', 'Все записи файла уже есть в календаре.'),
 (2, 'messageAlertAllRecordsExist', 'Эти записи уже есть в календаре:<br><LIST>'),
 (2, 'messageAlertImportCountRecords', 'Новых записей для импорта: <COUNT>.'),
 (2, 'messageAlertImportDone', 'Импорт завершён.'),
 (2, 'messageAlertExportCountRecords', 'Записей выгружено в Download: <COUNT>.'),
 (2, 'messageAlertExportError', 'Экспорт не удался.'),
 (2, 'messageAlertBlocked', 'Ваша учётная запись заблокирована.'),
 (2, 'messageNewPatch', 'Готово обновление базы данных. Применить?'),
 (2, 'alertUpdateEvent', 'Событие изменено: <TEXT>'),
 (2, 'alertUpdateCommentsEvent', 'Новый комментарий: <TEXT>'),
 (2, 'alertUpdateProject', 'Проект изменён: <TEXT>'),
 (2, 'notifyChangeStatus', '<STATUS>: <TEXT>'),
 (2, 'notifyTextStart', 'Скоро, в <TIME>: <TEXT>'),
 (2, 'notifyTextStartNow', 'Начинается сейчас, <TIME>: <TEXT>'),
 (2, 'notifyTextEnd', 'Заканчивается в <TIME>: <TEXT>'),
 (2, 'voiceHowCanIHelp', 'Чем могу помочь?'),
 (2, 'voiceEnterDate', 'На какую дату?'),
 (2, 'voiceEnterStartTime', 'Во сколько начало?'),
 (2, 'voiceEnterEndTime', 'Во сколько окончание?'),
 (2, 'voiceEnterTitle', 'Какое название?'),
 (2, 'voiceEnterTimeError', 'Окончание раньше начала. Во сколько окончание?'),
 (2, 'voiceInvalidTitle', 'Я не расслышал название. Какое название?'),
 (2, 'voiceCommandInvalid', 'Скажите, что создать.'),
 (2, 'voiceErrorSave', 'Сохранить не удалось.'),
 (2, 'voiceSaved', 'Сохранено.'),
 (2, 'voiceCommandChangeDate', 'изменить дату'),
 (2, 'voiceCommandChangeStartTime', 'изменить время начала'),
 (2, 'voiceCommandChangeEndTime', 'изменить время окончания'),
 (2, 'voiceCommandChangeTitle', 'изменить название'),
 (2, 'voiceCommandCancel1', 'отмена'),
 (2, 'voiceCommandCancel2', 'не надо'),
 (2, 'voiceCommandConfirm1', 'подтверждаю'),
 (2, 'voiceCommandConfirm2', 'всё верно'),
 (2, 'voiceCommandConfirm3', 'сохрани'),
 (2, 'voiceConfirmCorrect', 'Создать <importance> <what> «<title>» на <date> с <startTime> до <endTime>. Всё верно?'),
 (2, 'voiceConfirmImportant', 'важную'),
 (2, 'voiceConfirmUrgent', 'срочную'),
 (2, 'voiceConfirmPersonalTask', 'личную задачу'),
 (2, 'voiceConfirmWorkTask', 'рабочую задачу'),
 (2, 'voiceConfirmPersonalEvent', 'личное событие'),
 (2, 'voiceConfirmWorkEvent', 'рабочее событие');
