CREATE TABLE followings (id INTEGER PRIMARY KEY, userid TEXT, username TEXT, profile_pic_url TEXT);
CREATE TABLE followers (id INTEGER PRIMARY KEY, userid TEXT, username TEXT, profile_pic_url TEXT);
CREATE TABLE first_followings (id INTEGER PRIMARY KEY, userid TEXT, username TEXT, profile_pic_url TEXT);
CREATE TABLE first_followers (id INTEGER PRIMARY KEY, userid TEXT, username TEXT, profile_pic_url TEXT);
CREATE TABLE posts (id INTEGER PRIMARY KEY, url TEXT, like_count INTEGER, comment_count INTEGER);
