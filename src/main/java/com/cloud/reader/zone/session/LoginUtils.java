/*
 * Static helpers that read and write stored user sessions, each through a new SessionDao. After a
 * profile update they also keep SessionManager's current user in step.
 */
package com.cloud.reader.zone.session;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

public class LoginUtils {

	/**
	 * Returns the first stored session whose auto-login value is 1, in the order SessionDao
	 * returns them. Returns null if none matches or the list is empty.
	 */
	public static UserInfo2 getActiveAccount(Context context) {
        SessionDao dao = new SessionDao();
        List<UserInfo2> userInfo2List = dao.getUserSessions(context);
        UserInfo2 userInfo2 = null;
        for(int i = 0; i < userInfo2List.size(); i++) {
            if( userInfo2List.get(i).getAutoLogin() == 1 ) {
                userInfo2 = userInfo2List.get(i);
                break;
            }
        }
		return userInfo2;
	}

	public static void saveAccount(UserInfo2 account, Context context) {
		if (account != null) {
			SessionDao dao = new SessionDao();
			dao.saveUserSession(account, context);

			// The login-account list is updated only when the account carries a last update time,
			// which is stored together with its sync status.
			if (!TextUtils.isEmpty(account.getLastUpdateTime())) {
                dao.saveLoginAccount(account.getLastUpdateTime(), context, account.getSyncStatus());
			}
		}
	}

	public static UserInfo2 loadAccount(Context context) {
		SessionDao dao = new SessionDao();
		return dao.getLoggedInUser(context);
	}

	public static String[] getAccountNames(Context context, int synStatus) {
		SessionDao dao = new SessionDao();
		List<String> originals = dao.getLoginAccounts(context, synStatus);
		// Copies the list into an array of the same size, so an empty list gives an empty array.
		String names[] = new String[originals.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = originals.get(i);
		}

		return names;
	}

    /**
     * Applies only non-empty arguments. A non-empty password marks the password as set and is not
     * stored itself. Does nothing when no user is logged in.
     */
    public static void updateAccount(Context context, String nickname,
                                     String password, String mobilePhone) {
        SessionDao dao = new SessionDao();
        UserInfo2 account = dao.getLoggedInUser(context);
        if( account != null ) {
            if( !TextUtils.isEmpty(nickname) ) {
                account.setNickname(nickname);
            }
            if( !TextUtils.isEmpty(password) ) {
                account.setPasswordSet(true);
            }
            if( !TextUtils.isEmpty(mobilePhone) ) {
                account.setMobilePhone(mobilePhone);
            }

            dao.saveUserSession(account, context);
            SessionManager.setCurrentUser(account);
        }
    }
}
