-- Replacement of the app's backend server for tests and local runs: the backend's own tables (run after seed.sql).
CREATE TABLE sz_user(fb_id VARCHAR PRIMARY KEY, status VARCHAR DEFAULT 'ACTIVE', token VARCHAR, device_token VARCHAR, os VARCHAR, os_version VARCHAR, app_version INT, tz_offset INT, test_user BOOLEAN DEFAULT FALSE, auth_json VARCHAR, lat DOUBLE, lng DOUBLE, wall_seen_at TIMESTAMP, created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE sz_person(fb_id VARCHAR PRIMARY KEY, first_name VARCHAR, last_name VARCHAR, email VARCHAR, token VARCHAR);
CREATE TABLE sz_session(id VARCHAR PRIMARY KEY, fb_id VARCHAR, created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE sz_follow(follower VARCHAR, followee VARCHAR, created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY(follower, followee));
CREATE TABLE sz_invite(inviter VARCHAR, invitee VARCHAR, created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY(inviter, invitee));
CREATE TABLE sz_store(page_id VARCHAR PRIMARY KEY, id BIGINT AUTO_INCREMENT, parent_id VARCHAR, name VARCHAR, type VARCHAR, category VARCHAR, description VARCHAR, phone VARCHAR, website VARCHAR, street VARCHAR, city VARCHAR, state VARCHAR, country VARCHAR, zip VARCHAR, latitude DOUBLE, longitude DOUBLE, likes BIGINT, checkins BIGINT, offers_until TIMESTAMP);
CREATE TABLE sz_store_follow(fb_id VARCHAR, page_id VARCHAR, created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY(fb_id, page_id));
CREATE TABLE sz_offer(fb_id VARCHAR PRIMARY KEY, id BIGINT AUTO_INCREMENT, owner_id VARCHAR, title VARCHAR, terms VARCHAR, image_url VARCHAR, created_time TIMESTAMP, expire_time TIMESTAMP, claim_limit BIGINT, barcode_value VARCHAR, barcode_alt_text VARCHAR);
CREATE TABLE sz_like(fb_id VARCHAR, offer_id VARCHAR, created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY(fb_id, offer_id));
CREATE TABLE sz_claim(fb_id VARCHAR, offer_id VARCHAR, created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, from_facebook BOOLEAN DEFAULT FALSE, PRIMARY KEY(fb_id, offer_id));
CREATE TABLE sz_share(id BIGINT AUTO_INCREMENT PRIMARY KEY, fb_id VARCHAR, offer_id VARCHAR, message VARCHAR, share_on_facebook BOOLEAN, created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE sz_comment(id BIGINT AUTO_INCREMENT PRIMARY KEY, fb_id VARCHAR, offer_id VARCHAR, message VARCHAR, created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE sz_notification(id BIGINT AUTO_INCREMENT PRIMARY KEY, fb_id VARCHAR, type VARCHAR, action VARCHAR, target_id VARCHAR, actor_id VARCHAR, user_name VARCHAR, offer_title VARCHAR, offer_img VARCHAR, cmnt_msg VARCHAR, is_following VARCHAR, message VARCHAR, is_read BOOLEAN DEFAULT FALSE, seen BOOLEAN DEFAULT FALSE, created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE sz_setting(fb_id VARCHAR PRIMARY KEY, push_interaction_offer BOOLEAN DEFAULT TRUE, push_register_friend BOOLEAN DEFAULT TRUE, push_share_followed_user BOOLEAN DEFAULT TRUE, push_follow_me BOOLEAN DEFAULT TRUE, share_facebook BOOLEAN DEFAULT TRUE, share_profile BOOLEAN DEFAULT TRUE, email_announcements BOOLEAN DEFAULT TRUE, email_weekly BOOLEAN DEFAULT TRUE);
CREATE TABLE sz_friend_stream(fb_id VARCHAR, friend_id VARCHAR, offer_id VARCHAR, action_date TIMESTAMP, created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE sz_places_offers(fb_id VARCHAR, page_id VARCHAR, offer_expiry TIMESTAMP, created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE sz_statistics(fb_id VARCHAR, offers_count INT, lat DOUBLE, lng DOUBLE, created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE sz_upload(id BIGINT AUTO_INCREMENT PRIMARY KEY, fb_id VARCHAR, method VARCHAR, path VARCHAR, body CLOB, created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
