-- Replacement of the Facebook Graph server for tests and local runs: schema and seed data of the
-- Graph tables (FQL tables page, place, offer, stream, user, friend, page_fan, connection, plus
-- comments, check-ins, app requests, permissions and access tokens). Times are epoch seconds,
-- relative to the moment the seed runs. {BASE} is replaced by the server's URL before the run.
-- The seed's location point is 40.7128,-74.0060.

CREATE ALIAS IF NOT EXISTS me FOR 'stubserver.Fql.me';
CREATE ALIAS IF NOT EXISTS fql_now FOR 'stubserver.Fql.now';
CREATE ALIAS IF NOT EXISTS distance DETERMINISTIC FOR 'stubserver.Fql.distance';
CREATE ALIAS IF NOT EXISTS strpos FOR 'stubserver.Fql.strpos';
CREATE ALIAS IF NOT EXISTS strlen FOR 'stubserver.Fql.strlen';
CREATE ALIAS IF NOT EXISTS contains FOR 'stubserver.Fql.contains';
CREATE ALIAS IF NOT EXISTS fql_json FOR 'stubserver.Fql.json';

CREATE SEQUENCE graph_id START WITH 800000;

CREATE TABLE user (uid BIGINT PRIMARY KEY, name VARCHAR(200), first_name VARCHAR(100), last_name VARCHAR(100),
	email VARCHAR(200), link VARCHAR(300));
CREATE TABLE access_token (token VARCHAR(100) PRIMARY KEY, uid BIGINT NOT NULL);
CREATE TABLE permission (uid BIGINT, name VARCHAR(50), PRIMARY KEY (uid, name));
CREATE TABLE friend (uid1 BIGINT, uid2 BIGINT, PRIMARY KEY (uid1, uid2));
CREATE TABLE page (page_id BIGINT PRIMARY KEY, parent_page BIGINT, name VARCHAR(200), type VARCHAR(100),
	fan_count INT, phone VARCHAR(50), checkins INT, pic VARCHAR(300), description VARCHAR(1000),
	location JSON, pic_cover JSON);
CREATE TABLE place (page_id BIGINT PRIMARY KEY, name VARCHAR(200), latitude DOUBLE, longitude DOUBLE, pic_big VARCHAR(300));
CREATE TABLE page_fan (uid BIGINT, page_id BIGINT, type VARCHAR(100), PRIMARY KEY (uid, page_id));
CREATE TABLE connection (source_id BIGINT, target_id BIGINT, target_type VARCHAR(30), is_following INT);
CREATE TABLE offer (id BIGINT PRIMARY KEY, owner_id BIGINT, title VARCHAR(300), image_url VARCHAR(300),
	created_time BIGINT, expiration_time BIGINT, terms VARCHAR(1000), claim_limit INT);
CREATE TABLE stream (post_id VARCHAR(100) PRIMARY KEY, source_id BIGINT, target_id BIGINT, created_time BIGINT,
	message VARCHAR(2000), description VARCHAR(1000), attachment JSON, likes JSON);
CREATE TABLE comment (id VARCHAR(100) PRIMARY KEY, object_id VARCHAR(100), from_id BIGINT, message VARCHAR(2000),
	created_time BIGINT);
CREATE TABLE checkin (checkin_id BIGINT PRIMARY KEY, post_id VARCHAR(100), author_uid BIGINT, page_id BIGINT,
	message VARCHAR(2000), coords VARCHAR(60), created_time BIGINT);
CREATE TABLE app_request (request_id BIGINT PRIMARY KEY, from_uid BIGINT, message VARCHAR(1000), created_time BIGINT);
CREATE TABLE app_request_to (request_id BIGINT, to_uid BIGINT, PRIMARY KEY (request_id, to_uid));

-- Seed data. Users 100001-100003 use the app (one access token each), 100004-100005 do not.
SET @now = CAST(EXTRACT(EPOCH FROM CURRENT_TIMESTAMP) AS BIGINT);

INSERT INTO user VALUES
	(100001, 'Alice Walker', 'Alice', 'Walker', 'alice@example.com', 'https://www.facebook.com/alice.walker'),
	(100002, 'Bob Stone', 'Bob', 'Stone', 'bob@example.com', 'https://www.facebook.com/bob.stone'),
	(100003, 'Carol White', 'Carol', 'White', 'carol@example.com', 'https://www.facebook.com/carol.white'),
	(100004, 'Dave Miller', 'Dave', 'Miller', 'dave@example.com', 'https://www.facebook.com/dave.miller'),
	(100005, 'Erin Lopez', 'Erin', 'Lopez', 'erin@example.com', 'https://www.facebook.com/erin.lopez');
INSERT INTO access_token VALUES ('token-alice', 100001), ('token-bob', 100002), ('token-carol', 100003);
INSERT INTO permission SELECT u.uid, n.name FROM user u, (VALUES 'installed', 'basic_info', 'email', 'user_likes',
	'read_stream', 'read_friendlists', 'publish_actions', 'publish_stream') n(name) WHERE u.uid <= 100003;
INSERT INTO friend VALUES (100001, 100002), (100002, 100001), (100001, 100003), (100003, 100001),
	(100001, 100004), (100004, 100001), (100001, 100005), (100005, 100001),
	(100002, 100003), (100003, 100002), (100002, 100004), (100004, 100002);

-- Pages around 40.7128,-74.0060: 201 ~100 m, 202 ~250 m, 211 ~600 m (branch of 210, which has no place),
-- 220 ~1.5 km, 230 ~3 km, 240 ~10 km; 290 is in Chicago (~1150 km).
INSERT INTO page VALUES
	(201, NULL, 'Bella Napoli Restaurant', 'RESTAURANT/CAFE', 320, '+1 212 555 0201', 45, '{BASE}/images/page201.png',
		'Wood-fired pizza and pasta',
		JSON '{"street":"12 Broadway","city":"New York","state":"NY","country":"United States","zip":"10004","latitude":"40.7137","longitude":"-74.006"}',
		JSON '{"cover_id":"8201","source":"{BASE}/images/cover201.png","offset_y":"0"}'),
	(202, NULL, 'Morning Brew Coffee Shop', 'COFFEE SHOP', 150, '+1 212 555 0202', 30, '{BASE}/images/page202.png',
		'Coffee and bagels',
		JSON '{"street":"40 Stone St","city":"New York","state":"NY","country":"United States","zip":"10004","latitude":"40.711","longitude":"-74.008"}',
		NULL),
	(210, NULL, 'Urban Threads', 'CLOTHING', 5400, '+1 800 555 0210', 0, '{BASE}/images/page210.png',
		'Denim and casual wear', NULL,
		JSON '{"cover_id":"8210","source":"{BASE}/images/cover210.png","offset_y":"0"}'),
	(211, 210, 'Urban Threads SoHo', 'CLOTHING', 80, '+1 212 555 0211', 12, '{BASE}/images/page211.png',
		'Denim and casual wear',
		JSON '{"street":"9 Water St","city":"New York","state":"NY","country":"United States","zip":"10005","latitude":"40.7128","longitude":"-73.9989"}',
		NULL),
	(220, NULL, 'Glow Hair Salon', 'PROFESSIONAL SERVICES', 95, '+1 212 555 0220', 20, '{BASE}/images/page220.png',
		'Cuts, colour and styling',
		JSON '{"street":"101 Church St","city":"New York","state":"NY","country":"United States","zip":"10007","latitude":"40.7263","longitude":"-74.006"}',
		NULL),
	(230, NULL, 'City Art Museum', 'MUSEUM/ART GALLERY', 2100, '+1 212 555 0230', 300, '{BASE}/images/page230.png',
		'Modern art',
		JSON '{"street":"5 Grand St","city":"New York","state":"NY","country":"United States","zip":"10002","latitude":"40.7128","longitude":"-73.9704"}',
		NULL),
	(240, NULL, 'Harbor Book Store', 'BOOK STORE', 60, '+1 212 555 0240', 8, '{BASE}/images/page240.png',
		'New and used books',
		JSON '{"street":"500 W 125th St","city":"New York","state":"NY","country":"United States","zip":"10027","latitude":"40.8028","longitude":"-74.006"}',
		NULL),
	(290, NULL, 'Lakeview Diner Restaurant', 'RESTAURANT/CAFE', 410, '+1 312 555 0290', 70, '{BASE}/images/page290.png',
		'Breakfast all day',
		JSON '{"street":"1 N State St","city":"Chicago","state":"IL","country":"United States","zip":"60602","latitude":"41.8781","longitude":"-87.6298"}',
		NULL);
INSERT INTO place VALUES
	(201, 'Bella Napoli Restaurant', 40.7137, -74.006, '{BASE}/images/place201.png'),
	(202, 'Morning Brew Coffee Shop', 40.711, -74.008, '{BASE}/images/place202.png'),
	(211, 'Urban Threads SoHo', 40.7128, -73.9989, '{BASE}/images/place211.png'),
	(220, 'Glow Hair Salon', 40.7263, -74.006, '{BASE}/images/place220.png'),
	(230, 'City Art Museum', 40.7128, -73.9704, '{BASE}/images/place230.png'),
	(240, 'Harbor Book Store', 40.8028, -74.006, '{BASE}/images/place240.png'),
	(290, 'Lakeview Diner Restaurant', 41.8781, -87.6298, '{BASE}/images/place290.png');
INSERT INTO page_fan VALUES (100001, 201, 'RESTAURANT/CAFE'), (100001, 211, 'CLOTHING'), (100001, 220, 'PROFESSIONAL SERVICES'),
	(100001, 290, 'RESTAURANT/CAFE'), (100002, 202, 'COFFEE SHOP'), (100002, 230, 'MUSEUM/ART GALLERY');
INSERT INTO connection VALUES (100001, 201, 'Page', 1), (100001, 211, 'Page', 1), (100001, 220, 'Page', 1),
	(100001, 230, 'Page', 0), (100002, 202, 'Page', 1);

-- Offers: 5001 expires in 2 days, 5003 has expired, 5002 belongs to the parent page 210 (found through branch 211).
INSERT INTO offer VALUES
	(5001, 201, 'Free dessert with any main course', '{BASE}/images/offer5001.png', @now - 86400, @now + 2 * 86400, 'One per table', 100),
	(5002, 210, '20% off all jeans', '{BASE}/images/offer5002.png', @now - 3 * 86400, @now + 30 * 86400, 'In store only', 500),
	(5003, 201, 'Two pizzas for one', '{BASE}/images/offer5003.png', @now - 10 * 86400, @now - 86400, 'Weekdays only', 50),
	(5004, 220, 'Half-price haircut on Tuesdays', '{BASE}/images/offer5004.png', @now - 2 * 86400, @now + 10 * 86400, 'Book ahead', 40),
	(5005, 230, 'Free entry on Friday evenings', '{BASE}/images/offer5005.png', @now - 86400, @now + 5 * 86400, 'Adults only', 200),
	(5006, 290, 'Free pancakes with coffee', '{BASE}/images/offer5006.png', @now - 86400, @now + 7 * 86400, 'Before 11 am', 100),
	(5007, 202, 'Second coffee free', '{BASE}/images/offer5007.png', @now - 3600, @now + 20 * 3600, 'Today only', 300),
	(5008, 240, '3 books for the price of 2', '{BASE}/images/offer5008.png', @now - 86400, @now + 20 * 86400, 'Paperbacks', 80);

-- Photo posts of pages (9004 is older than a week), claim/share posts of users, one check-in.
INSERT INTO stream VALUES
	('201_9001', 201, NULL, @now - 86400, 'Fresh tiramisu today', NULL,
		JSON '{"fb_object_type":"photo","fb_object_id":"9001","media":[{"type":"photo","src":"{BASE}/images/photo9001.png","photo":{"fbid":"9001","owner":"201"}}],"description":""}',
		JSON '{"count":"12"}'),
	('211_9002', 211, NULL, @now - 2 * 86400, 'New autumn denim is in', NULL,
		JSON '{"fb_object_type":"photo","fb_object_id":"9002","media":[{"type":"photo","src":"{BASE}/images/photo9002.png","photo":{"fbid":"9002","owner":"211"}}],"description":""}',
		JSON '{"count":"4"}'),
	('220_9003', 220, NULL, @now - 3 * 86400, 'Our new colour bar', NULL,
		JSON '{"fb_object_type":"photo","fb_object_id":"9003","media":[{"type":"photo","src":"{BASE}/images/photo9003.png","photo":{"fbid":"9003","owner":"220"}}],"description":""}',
		JSON '{"count":"7"}'),
	('201_9004', 201, NULL, @now - 10 * 86400, 'Pizza night', NULL,
		JSON '{"fb_object_type":"photo","fb_object_id":"9004","media":[{"type":"photo","src":"{BASE}/images/photo9004.png","photo":{"fbid":"9004","owner":"201"}}],"description":""}',
		JSON '{"count":"30"}'),
	('210_9005', 210, NULL, @now - 86400, 'Jeans week starts now', NULL,
		JSON '{"fb_object_type":"photo","fb_object_id":"9005","media":[{"type":"photo","src":"{BASE}/images/photo9005.png","photo":{"fbid":"9005","owner":"210"}}],"description":""}',
		JSON '{"count":"55"}'),
	('100001_7001', 100001, NULL, @now - 2 * 86400, NULL, 'Alice Walker claimed an offer from Bella Napoli Restaurant.',
		JSON '{"fb_object_type":"offer","fb_object_id":"5001","name":"Free dessert with any main course","description":"claimedExpires"}',
		JSON '{"count":"0"}'),
	('100002_7002', 100002, NULL, @now - 86400, NULL, 'Bob Stone claimed an offer from Urban Threads.',
		JSON '{"fb_object_type":"offer","fb_object_id":"5002","name":"20% off all jeans","description":"claimedExpires"}',
		JSON '{"count":"0"}'),
	('100003_7003', 100003, NULL, @now - 3 * 86400, NULL, 'Carol White shared an offer from Glow Hair Salon.',
		JSON '{"fb_object_type":"offer","fb_object_id":"5004","name":"Half-price haircut on Tuesdays","description":"claimedExpires"}',
		JSON '{"count":"0"}'),
	('100001_7004', 100001, NULL, @now - 2 * 86400, 'Dinner time', 'Alice Walker checked in at Bella Napoli Restaurant.',
		NULL, JSON '{"count":"1"}');
INSERT INTO checkin VALUES (700001, '100001_7004', 100001, 201, 'Dinner time', '40.7137,-74.006', @now - 2 * 86400);
INSERT INTO comment VALUES
	('5001_1', '5001', 100002, 'Great deal!', @now - 20 * 3600),
	('5001_2', '5001', 100003, 'Going there tonight', @now - 10 * 3600),
	('9001_1', '9001', 100001, 'Looks delicious', @now - 5 * 3600),
	('5007_1', '5007', 100002, 'Best coffee on the block', @now - 2 * 3600);

-- Morning Brew (202) has a second live offer, so its nearby row shows "+1".
INSERT INTO offer VALUES
	(5021, 202, 'Free muffin with any latte', '{BASE}/images/offer5021.png', @now - 7200, @now + 4 * 86400, 'Mornings only', 150);
