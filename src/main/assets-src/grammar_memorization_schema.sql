-- User database grammar_memorization.sqlite (DDL only). Every screen reads this file; the content
-- tables of grammarbiz_schema.sql are copied into it at run time by GrammarDatabaseHelper.restoreUserData,
-- so only the user tables are defined here.

-- Learned state per training: is_learned 0 not yet, 1 correct, 2 incorrect.
CREATE TABLE grammar_memorization (
  lesson_id INTEGER NOT NULL,
  training_id INTEGER NOT NULL,
  is_learned INTEGER NOT NULL DEFAULT 0,
  PRIMARY KEY (lesson_id, training_id)
);

-- Answers recorded since the last successful sign-in; sent to the server as training_list and then
-- deleted. Same DDL as the one restoreUserData creates.
CREATE TABLE user_data_upload_grammar_memorization (
  id INTEGER PRIMARY KEY,
  lesson_id INTEGER NOT NULL,
  training_id INTEGER NOT NULL,
  is_learned INTEGER NOT NULL,
  flag INTEGER NOT NULL DEFAULT 0
);
