-- Content database grammarbiz.sqlite (DDL only; rows come from a separate data file).
-- GrammarDatabaseHelper.restoreUserData copies every table below into grammar_memorization.sqlite:
-- it reads each table's DDL from sqlite_master, strips double quotes and rewrites "CREATE TABLE <name>"
-- to "CREATE TABLE memo.<name>". So every table is created as "CREATE TABLE <name> (", with no quotes,
-- and the copy is "INSERT OR REPLACE INTO memo.<name> SELECT * FROM <name>". Indexes are not copied.
-- Level ids: level.level_id is "<class id>-<variant>" (e.g. "b2-biz"); lesson_group.level_id and
-- question.level_id hold the class id alone (e.g. "b2"), the part before the first "-".

-- Classes (levels). level_name is "<name>-<variant>,<order>"; flag 1 = category menu, 0 = lesson list.
CREATE TABLE level (
  id INTEGER PRIMARY KEY,
  level_id TEXT NOT NULL,
  level_name TEXT,
  contents_version INTEGER NOT NULL DEFAULT 0,
  flag INTEGER NOT NULL DEFAULT 0
);

-- Chapters of a class.
CREATE TABLE lesson_group (
  id INTEGER PRIMARY KEY,
  lesson_group_name TEXT,
  lesson_group_name_e TEXT,
  level_id TEXT,
  sort INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE lesson (
  id INTEGER PRIMARY KEY,
  lesson_group_id INTEGER NOT NULL,
  lesson_no TEXT,
  name TEXT,
  name_e TEXT,
  sort INTEGER NOT NULL DEFAULT 0
);

-- Grammar-menu categories 1..4 (parts of speech, sentences, expressions, pictures).
CREATE TABLE category (
  id INTEGER PRIMARY KEY,
  name TEXT,
  sort INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE question (
  id INTEGER PRIMARY KEY,
  category_id INTEGER NOT NULL,
  level_id TEXT,
  name TEXT,
  sort INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE question_format (
  id INTEGER PRIMARY KEY,
  question_id INTEGER NOT NULL,
  name TEXT,
  sort INTEGER NOT NULL DEFAULT 0
);

-- One practice item. type: 1 normal, 2 tense, 3 jubako, 4 uti-yoso.
-- title = header of the practice screen; explanation = explanation image file of the answer dialog.
CREATE TABLE training (
  id INTEGER PRIMARY KEY,
  lesson_id INTEGER NOT NULL,
  question_format_id INTEGER,
  type INTEGER NOT NULL,
  training_name TEXT,
  training_name_e TEXT,
  title TEXT,
  explanation TEXT,
  sort INTEGER NOT NULL DEFAULT 0
);

-- Type 1. Files: image_file in files/images/, sound_file in files/sounds/, movie_file in files/movies/,
-- answer1_voice / answer2_voice (answer-dialog voice when the right choice goes into slot 1 / slot 2;
-- answer1_voice also for two-slot questions) in files/sounds/.
CREATE TABLE training_normal (
  training_id INTEGER PRIMARY KEY,
  image_file TEXT,
  sound_file TEXT,
  movie_file TEXT,
  answer1_voice TEXT,
  answer2_voice TEXT
);

-- answer_no: 0 = wrong choice, 1 or 2 = the answer slot it belongs in. text is HTML. At most 4 per training.
CREATE TABLE training_normal_choice (
  id INTEGER PRIMARY KEY,
  training_id INTEGER NOT NULL,
  text TEXT,
  answer_no INTEGER NOT NULL DEFAULT 0,
  sort INTEGER NOT NULL DEFAULT 0
);

-- Type 4, same layout as training_normal / training_normal_choice.
CREATE TABLE training_utiyoso (
  training_id INTEGER PRIMARY KEY,
  image_file TEXT,
  sound_file TEXT,
  movie_file TEXT,
  answer1_voice TEXT,
  answer2_voice TEXT
);

CREATE TABLE training_utiyoso_choice (
  id INTEGER PRIMARY KEY,
  training_id INTEGER NOT NULL,
  text TEXT,
  answer_no INTEGER NOT NULL DEFAULT 0,
  sort INTEGER NOT NULL DEFAULT 0
);

-- Type 2. word_type: 1 verb, 2 adjective. answerN_flag: 1 = slot N shown; for slot 5, 2 = no answer there.
CREATE TABLE training_tense (
  training_id INTEGER PRIMARY KEY,
  word_type INTEGER NOT NULL DEFAULT 1,
  voice_file_name TEXT,
  answer1_flag INTEGER NOT NULL DEFAULT 1,
  answer2_flag INTEGER NOT NULL DEFAULT 1,
  answer3_flag INTEGER NOT NULL DEFAULT 1,
  answer4_flag INTEGER NOT NULL DEFAULT 1,
  answer5_flag INTEGER NOT NULL DEFAULT 1,
  answer6_flag INTEGER NOT NULL DEFAULT 1,
  answer7_flag INTEGER NOT NULL DEFAULT 1
);

-- answer_no: 1..7 = the slot, 0 = distractor. type 3 = example, shown fixed in its slot.
CREATE TABLE training_tense_choice (
  id INTEGER PRIMARY KEY,
  training_id INTEGER NOT NULL,
  text TEXT,
  answer_no INTEGER NOT NULL DEFAULT 0,
  type INTEGER NOT NULL DEFAULT 1,
  sort INTEGER NOT NULL DEFAULT 0
);

-- Part-of-speech card pictures. image_file_name (a .png) lives in files/images/ with a
-- "<name>_over.png" highlight next to it (pager variant: assets images/card/).
CREATE TABLE card (
  id INTEGER PRIMARY KEY,
  image_file_name TEXT
);

-- Type 3: one card of a jubako (4 rows x 3 columns). id is the jubako id checked by the answer.
-- row_no 1..4 (10 = blank card, put in row 2), column_no 1..3; row_no or column_no 0 = not to be placed.
-- page groups the cards into sub-questions. type 3 = example, shown fixed. text plain, html_text HTML (ruby).
CREATE TABLE training_jubako (
  id INTEGER PRIMARY KEY,
  training_id INTEGER NOT NULL,
  page INTEGER NOT NULL DEFAULT 1,
  row_no INTEGER NOT NULL DEFAULT 0,
  column_no INTEGER NOT NULL DEFAULT 0,
  type INTEGER NOT NULL DEFAULT 1,
  text TEXT,
  html_text TEXT,
  card_id INTEGER,
  sort INTEGER NOT NULL DEFAULT 0
);

-- Voice of a jubako training (files/sounds/; pager variant: assets sounds/training/).
CREATE TABLE training_jubako_sound (
  training_id INTEGER PRIMARY KEY,
  voice_file_name TEXT
);

-- Tables no code reads; kept so that restoreUserData finds their DDL.
CREATE TABLE training_a_pattern (
  id INTEGER PRIMARY KEY,
  training_id INTEGER,
  text TEXT,
  sort INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE particle (
  id INTEGER PRIMARY KEY,
  name TEXT,
  sort INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE grammar_card_position (
  id INTEGER PRIMARY KEY,
  lesson_id INTEGER,
  card_id INTEGER,
  position INTEGER
);

CREATE TABLE grammar_basic_pattern (
  id INTEGER PRIMARY KEY,
  lesson_id INTEGER,
  pattern TEXT,
  sort INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE grammar_anime (
  id INTEGER PRIMARY KEY,
  lesson_id INTEGER,
  file_name TEXT,
  sort INTEGER NOT NULL DEFAULT 0
);

-- UI texts: identifier (e.g. "104", "C27") x lang (lang.lang_id).
CREATE TABLE localization_ui (
  identifier TEXT NOT NULL,
  lang TEXT NOT NULL,
  expression TEXT,
  PRIMARY KEY (identifier, lang)
);

-- Languages. lang_id = code ("ja", "en", "zh-HanS" ...), display_name = the language's own name, sort = list order,
-- hidden 1 = not listed, version 0 = not available yet (not listed).
CREATE TABLE lang (
  lang_id TEXT PRIMARY KEY,
  display_name TEXT,
  sort INTEGER NOT NULL DEFAULT 0,
  hidden INTEGER NOT NULL DEFAULT 0,
  version INTEGER NOT NULL DEFAULT 0
);
