CREATE TABLE IF NOT EXISTS kv (name TEXT PRIMARY KEY, value);
CREATE TABLE IF NOT EXISTS recipient (id INTEGER PRIMARY KEY AUTOINCREMENT, is_group, expire_messages DEFAULT 0,
    expire_timer_version DEFAULT 1, storage_id);
CREATE TABLE IF NOT EXISTS user (id INTEGER PRIMARY KEY AUTOINCREMENT, recipient_id, aci, pni, e164, profile_key,
    sealed_sender_mode DEFAULT 0, profile_name, username);
CREATE TABLE IF NOT EXISTS channel (id INTEGER PRIMARY KEY AUTOINCREMENT, recipient_id UNIQUE, last_read DEFAULT 0);
CREATE TABLE IF NOT EXISTS grp (id INTEGER PRIMARY KEY AUTOINCREMENT, recipient_id, master_key, group_identifier, title,
    distribution_id, avatar_path);
CREATE TABLE IF NOT EXISTS group_member (group_id, user_id, PRIMARY KEY (group_id, user_id));
CREATE TABLE IF NOT EXISTS draft (channel_id INTEGER PRIMARY KEY, body);
CREATE TABLE IF NOT EXISTS message (id INTEGER PRIMARY KEY AUTOINCREMENT, sender_id, receiver_id, body, body_ranges,
    date_sent, date_received, receipt_type DEFAULT 0, receipt_timestamp DEFAULT 0, expires_in DEFAULT 0,
    expire_started DEFAULT 0, story_type DEFAULT 0, info_message, is_read DEFAULT 0, view_once DEFAULT 0,
    flags DEFAULT 0, original_id);
CREATE TABLE IF NOT EXISTS quote (id INTEGER PRIMARY KEY AUTOINCREMENT, message_id, quoted_id, text, body_ranges, type);
CREATE TABLE IF NOT EXISTS reaction (id INTEGER PRIMARY KEY AUTOINCREMENT, message_id, author_id, emoji, timestamp);
CREATE TABLE IF NOT EXISTS attachment (id INTEGER PRIMARY KEY AUTOINCREMENT, message_id, pointer, path);
CREATE TABLE IF NOT EXISTS receipt (id INTEGER PRIMARY KEY AUTOINCREMENT, message_id, recipient_id, type, timestamp);
CREATE TABLE IF NOT EXISTS canvas (id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id, identifier, author_id, body,
    body_ranges, version);
CREATE TABLE IF NOT EXISTS proxy (id INTEGER PRIMARY KEY AUTOINCREMENT, host, port, identifier, remote_id);
CREATE TABLE IF NOT EXISTS identity (store, address, identity_key, PRIMARY KEY (store, address));
CREATE TABLE IF NOT EXISTS key_record (store, kind, id, record, PRIMARY KEY (store, kind, id));
CREATE TABLE IF NOT EXISTS session (store, address, device, record, PRIMARY KEY (store, address, device));
CREATE TABLE IF NOT EXISTS sender_key (store, address, device, distribution_id, record,
    PRIMARY KEY (store, address, device, distribution_id));
CREATE TABLE IF NOT EXISTS calls (id INTEGER PRIMARY KEY AUTOINCREMENT, recipient_id, outgoing, video, started,
    ended DEFAULT 0);
