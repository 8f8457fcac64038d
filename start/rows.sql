INSERT INTO followings (userid, username) VALUES ('101', 'alice'), ('102', 'bob'), ('103', 'carol'), ('106', 'frank');
INSERT INTO followers (userid, username) VALUES ('101', 'alice');
INSERT INTO first_followers (userid, username) VALUES ('101', 'alice'), ('104', 'dave'), ('106', 'frank'), ('999', 'ghost');
INSERT INTO first_followings (userid, username) VALUES ('101', 'alice'), ('102', 'bob'), ('105', 'erin');
INSERT INTO posts (url, like_count, comment_count) VALUES (NULL, 120, 14), (NULL, 80, 3), (NULL, 45, 9);
