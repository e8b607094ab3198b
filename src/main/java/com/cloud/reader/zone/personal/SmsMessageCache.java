/*
 * Keeps two in-memory lists of message entries in front of SmsDbHelper: flag 2 entries, and flag 1
 * entries of one conversation. Each list is loaded from the database on first use through
 * double-checked locking on a volatile field. Add, save, remove and expiry calls change the cached
 * list and then write to the database through a freshly created helper that is closed afterwards.
 * Flag 3 entries are never cached and are read from the database on each request. The lists are
 * plain ArrayLists that are locked only while loading, so this class does not serialize concurrent
 * adds and removes.
 */
package com.cloud.reader.zone.personal;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cloud.logging.Logger;
import com.obnoren.protocol.binary.NdMessageData.Entry;

import java.util.ArrayList;

public class SmsMessageCache {
	/**
	 * Flag 1 entries for the sendId/recId pair passed on first load; null before that load and
	 * after clearChatMessages drops a non-empty list.
	 */
	private volatile ArrayList<Entry> chatMessages;
	/**
	 * Flag 2 entries across every conversation.
	 */
	private volatile ArrayList<Entry> sentMessages;

	public SmsMessageCache() {
	}

	public void clearChatMessages() {
		// An empty list stays in place, so the next getChatMessages returns it without reading the
		// database again.
		if (this.chatMessages != null && !this.chatMessages.isEmpty()) {
			this.chatMessages.clear();
			this.chatMessages = null;
		}
	}

	public void clearSentMessages() {
		if (this.sentMessages != null && !this.sentMessages.isEmpty()) {
			this.sentMessages.clear();
			this.sentMessages = null;
		}
	}

	public ArrayList<Entry> getSentMessages() {
		if (sentMessages == null) {
			synchronized (this) {
				if (sentMessages == null) {
					// The list is filled in a local variable and only then assigned to the
					// volatile field, so other threads never see a partly loaded list. A failed
					// load leaves an empty list rather than null.
					ArrayList<Entry> loaded = new ArrayList<Entry>();
					SmsDbHelper helper = null;
					try {
						helper = new SmsDbHelper();
						ArrayList<Entry> items = helper.queryByFlag(2);
						if (items != null && !items.isEmpty()) {
							loaded.addAll(items);
						}
					} catch (Exception e) {
						Logger.error(e);
					} finally {
						closeHelper(helper);
					}
					sentMessages = loaded;
				}
			}
		}
		return sentMessages;
	}

	/**
	 * Reads flag 3 entries for the pair from the database on every call. It may return null, as
	 * queryMessages does.
	 */
	public ArrayList<Entry> getMessages(String sendId, String recId) {
		ArrayList<Entry> items = null;
		SmsDbHelper helper = null;
		try {
			helper = new SmsDbHelper();
			items = helper.queryMessages(sendId, recId, 3);

		} catch (Exception e) {
			Logger.error(e);
		} finally {
			closeHelper(helper);
		}
		return items;
	}

	/**
	 * The ids matter only on the first load. Later calls with other ids return the list cached for
	 * the first pair until clearChatMessages drops it.
	 */
	public ArrayList<Entry> getChatMessages(String sendId, String recId) {
		if (chatMessages == null) {
			synchronized (this) {
				if (chatMessages == null) {
					ArrayList<Entry> loaded = new ArrayList<Entry>();
					SmsDbHelper helper = null;
					try {
						helper = new SmsDbHelper();
						ArrayList<Entry> items = helper.queryMessages(sendId, recId, 1);
						if (items != null && !items.isEmpty()) {
							loaded.addAll(items);
						}

					} catch (Exception e) {
						Logger.error(e);
					} finally {
						closeHelper(helper);
					}
					chatMessages = loaded;
				}
			}
		}
		return chatMessages;
	}

	/**
	 * Changes only the database. Neither cached list is updated.
	 */
	public void replaceMessage(Entry old, Entry now) {
		if (old != null && now != null) {
			SmsDbHelper helper = null;
			try {
				helper = new SmsDbHelper();
				helper.replaceEntry(old, now);
			} catch (Exception e) {
				Logger.error(e);
			} finally {
				closeHelper(helper);
			}
		}
	}

	/**
	 * Only flags 1 and 2 touch a cache, but the database insert happens for every non-null item,
	 * including flag 3.
	 */
	public void addMessage(Entry item) {
		if (item != null) {
			if (item.flag == 1) {
				ArrayList<Entry> chats = getChatMessages(item.sendId, item.recId);
				chats.add(item);
			} else if (item.flag == 2) {
				getSentMessages().add(item);
			}

			SmsDbHelper helper = null;
			try {
				helper = new SmsDbHelper();
				helper.insertEntry(item);
			} catch (Exception e) {
				Logger.error(e);
			} finally {
				closeHelper(helper);
			}
		}
	}

	public void saveMessages(String sendId, String recId, ArrayList<Entry> items) {
		SQLiteDatabase db = null;
		if (items != null && !items.isEmpty()) {
			SmsDbHelper helper = null;
			try {
				// Both caches are loaded, each through its own helper, before this method opens
				// its own connection. The chat cache is loaded for this sendId/recId pair.
				ArrayList<Entry> datas = getSentMessages();
				ArrayList<Entry> chatMessages = getChatMessages(sendId, recId);
				helper = new SmsDbHelper();
				db = helper.getWritableDatabase();

				for (Entry item : items) {
					if (item != null) {
						// Items without a real auto id only drop their matching cached chat message.
						if (TextUtils.isEmpty(item.autoId) || "__msg_waitting_send".equals(item.autoId)
								|| "__msg_sended".equals(item.autoId)) {
							if (chatMessages != null && !chatMessages.isEmpty()) {
								int count = chatMessages.size();
								for (int i = 0; i < count; i++) {
									if (item.equalSendMessage(chatMessages.get(i))) {
										// Only the first match is removed, and the break also
										// avoids index shifts after the removal. The database is
										// not touched for these items.
										chatMessages.remove(i);
										break;
									}
								}
							}
						} else {
							datas.add(item);
							// The caller's object is set to flag 2 before the insert, so the
							// cached and stored copies both carry flag 2.
							item.flag = 2;
							helper.insertEntry(db, item);
						}
					}
				}

			} catch (Exception e) {
				Logger.error(e);
			} finally {
				if (helper != null) {
					// Closes the shared connection explicitly before the helper itself.
					helper.closeDatabase(db);
					closeHelper(helper);
				}
			}
		}
	}

	public void removeMessage(Entry item) {
		if (item != null) {
			if (item.flag == 1) {
				ArrayList<Entry> chatMessages = getChatMessages(item.sendId, item.recId);
				if (chatMessages != null && !chatMessages.isEmpty()) {
					int count = chatMessages.size();
					for (int i = 0; i < count; i++) {
						// equalSendMessage decides the match, and only the first match is removed
						// from the cache.
						if (item.equalSendMessage(chatMessages.get(i))) {
							chatMessages.remove(i);
							break;
						}
					}
				}
			} else if (item.flag == 2) {
				// ArrayList.remove(Object) uses Entry's equals and removes the first equal
				// element.
				getSentMessages().remove(item);
			}

			SmsDbHelper helper = null;
			try {
				helper = new SmsDbHelper();
				// deleteEntry also handles flag 3, which is never cached.
				helper.deleteEntry(item);
			} catch (Exception e) {
				Logger.error(e);
			} finally {
				closeHelper(helper);
			}
		}
	}

	public void removeExpired(long expiryTime) {
		if (expiryTime > 0) {
			SmsDbHelper helper = null;
			try {
				ArrayList<Entry> datas = getSentMessages();
				ArrayList<Entry> expiryItems = new ArrayList<Entry>();
				for (Entry entry : datas) {
					// Uses the same strict less-than as deleteExpired, so with expiryTime 1000 an
					// entry at 999 goes and one at 1000 stays. Matches are collected first and
					// removed with removeAll, because removing during the for-each loop would
					// throw ConcurrentModificationException.
					if (entry != null && (entry.sendTime < expiryTime)) {
						expiryItems.add(entry);
					}
				}
				datas.removeAll(expiryItems);
				expiryItems.clear();

				helper = new SmsDbHelper();
				helper.deleteExpired(expiryTime);

			} catch (Exception e) {
				Logger.error(e);
			} finally {
				closeHelper(helper);
			}
		}
	}

	/**
	 * SQLiteOpenHelper.close also closes any database it still holds open.
	 */
	private void closeHelper(SmsDbHelper helper) {
		if (helper != null) {
			try {
				helper.close();
			} catch (Exception e) {
				Logger.verbose(e);
			}
		}
	}
}
