/*
 * Throttles repeated actions by id across the process. A shared list of records remembers when
 * each action id was last stamped and with what delay. isActionEnable allows and stamps an action
 * only if its last stamp is older than its delay, recordAction stamps unconditionally, and
 * isActionReady only checks. All state is read and changed under LOCK. A background thread drops
 * the singleton, and with it every record, once a full idle period passes with no recording call.
 */
package com.cloud.reader.util;

import com.cloud.logging.Logger;

import java.util.ArrayList;

public class ActionRepeatController {
	
	/**
	 * The single lock for all state. It is also the target of every record made through the public
	 * methods, so records differ only by action id.
	 */
	private static final Integer LOCK = 0;
	private static ActionRepeatController INSTANCE = null;
	
	private ArrayList<ActionRecord> records = null;
	/**
	 * Idle period in ms that the release thread sleeps. It grows with the largest delay seen and
	 * by one on each recording call.
	 */
	private long expireDelay = 1000l;
	
	private ActionRepeatController() {
		super();
		records = new ArrayList<ActionRecord>();
		records.clear();
        Logger.debug("ViewActionRepeatControllor Create");	
	}

	public static void recordAction (int actionID, int delayInMs) {		
		synchronized (LOCK) {
			// Stamps the action unconditionally and resets its delay, whether or not the previous
			// stamp had expired.
			getInstance().updateExpire(delayInMs);
			getInstance().increaseExpire();		
			ActionRecord rec = getInstance().findRecord(LOCK,actionID);
			if (rec != null) {
				rec.refresh();
				rec.setDelay(delayInMs);
			}
			else {
				rec = getInstance().newRecord(LOCK, actionID, delayInMs);
				getInstance().addRecord(rec);
			}
		}
	}
	
	/**
	 * Returns true and stamps the action when it may run, and false when it ran less than
	 * delayInMs ago. Example with 500 ms: the first call gives true, a call 200 ms later gives
	 * false, and a call 600 ms later gives true again. A rejected call leaves the old stamp in
	 * place.
	 */
	public static boolean isActionEnable(int actionID, int delayInMs) {
		return tryRecord(LOCK, actionID, delayInMs);
	}
	
	/**
	 * Checks without stamping; an id that was never recorded counts as ready.
	 */
	public static boolean isActionReady(int actionID) {
		return isReady(LOCK, actionID);
	}
	
	private static boolean isReady(Object obj, int actionID) {
		synchronized (LOCK) {
			ActionRecord rec = getInstance().findRecord(obj,actionID);
			if (rec == null) {
				return true;
			}
			return rec.isExpired();
		}
	}

	private static boolean tryRecord(Object obj, int actionID, int delayInMs) {
		boolean ret = true;
		synchronized (LOCK) {
			// A delay of zero or less, a delay above 20000 ms, or a null target allows the action
			// without recording it.
			if (delayInMs <= 0 || obj == null || delayInMs > 20000) {
				Logger.error("isActionEnable error input");
				return ret;
			} 
			getInstance().updateExpire(delayInMs);
			// Raising the expire value tells the release thread the controller was used during its
			// last sleep.
			getInstance().increaseExpire();		
			ActionRecord rec = getInstance().findRecord(obj,actionID);
			if (rec == null) {
				rec = getInstance().newRecord(obj, actionID, delayInMs);
				getInstance().addRecord(rec);
			}
			else {
				if (rec.isExpired()) {
					rec.refresh();
					rec.setDelay(delayInMs);
				}
				else {
					ret = false;
					Logger.debug ("obj.hashCode() : " + obj.hashCode() + " actionID: " + actionID + " check disable ");
				}
			}
		}
		return ret;
	}
	
	/**
	 * Callers hold LOCK, so creation and thread start happen once per instance. After the release
	 * thread drops the instance, the next call builds a fresh, empty record list, so every action
	 * is ready again.
	 */
	private static ActionRepeatController getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ActionRepeatController();
			INSTANCE.startReleaseThread();
		}
		return INSTANCE;
	}
	
	/**
	 * Raises the idle period to twice the delay when that exceeds it, so it never shrinks. Example:
	 * from 1000 ms, a 300 ms delay gives 600, which is not above 1000, so the period stays 1000.
	 */
	private void updateExpire(int expiredDelay) {
		if (expiredDelay*2 > expireDelay) {
			expireDelay = expiredDelay * 2;
		}
	}
	
	private boolean isStillAlive(long oldExpire) {
		return INSTANCE.getExpire() > oldExpire;
	}
	
	private void increaseExpire() {
		expireDelay++;
	}
	
	private void addRecord(ActionRecord rec) {
		if (rec != null && records != null) {
			records.add(rec);
		}
	}
	
	private ActionRecord newRecord(Object obj, int actionID, int delayInMs) {
		return new ActionRecord(obj,actionID,delayInMs);
	}
	
	private ActionRecord findRecord(Object obj, int actionID) {
		int size = records.size();
		for (int i = 0; i < size; i++ ) {			
			if (records.get(i).matches(obj,actionID)) {
				return records.get(i);
			}
		}		
		return null;
	}
	
	private long getExpire() {
		return expireDelay;
	}
	
	// Drops the singleton once the expire value has not grown during a sleep period.
	private void startReleaseThread() {
		Thread t = new Thread() {
			@Override
			public void run() {
				if (INSTANCE != null) {
					Logger.debug("startDestoryThread begin");
					long expire = -1;
					// The first pass takes the current value and sleeps that long. Each later pass
					// continues only if a recording call raised the value in the meantime;
					// otherwise it clears INSTANCE and sets expire to 0 to end the loop. Sleeping
					// happens outside the lock, so recording calls are not blocked.
					do {
						synchronized (LOCK) {							
							if (expire == -1) {
								expire = INSTANCE.getExpire();
							}
							else if (INSTANCE.isStillAlive(expire))	{ 
								expire = INSTANCE.getExpire();
							}
							else {								
								Logger.debug("ViewActionRepeatControllor INSTANCE release !");
								INSTANCE = null;
								expire = 0;
							}
						}
						if (expire > 0) {
							try {
								sleep(expire);
							}
							catch (InterruptedException e) {
								Logger.error(e);
							}
						}
					} while (expire > 0);
					Logger.debug("startDestoryThread end");
				}
			}
		};
		t.start();
	}
	
	
	class ActionRecord {
		public long timestamp = 0;
		public Object target;
		public int actionId;
		public int delayMs;
		
		public ActionRecord(Object obj, int id, int delay) {
			target = obj;
			actionId = id;
			delayMs = delay;
			timestamp = System.currentTimeMillis();
		}
		
		public boolean isReleased() {
			return (target == null);
		}
		
		public boolean matches(Object obj, int id) {
			if (target == obj && actionId == id) {
				return true;
			}
			return false;
		}
		
		public void setDelay(int delayInMs) {
			delayMs = delayInMs;
		}
		
		public void refresh () {
			timestamp = System.currentTimeMillis();
		}
		
		public boolean isExpired () {
			if (isReleased()) {
				return true;
			}
            // A record expires once strictly more than delayMs has passed since its last stamp.
            return System.currentTimeMillis() - timestamp > delayMs;	
		}
	}
	
}
