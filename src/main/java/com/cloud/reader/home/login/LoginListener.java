/*
 * Abstract pair of login and logout callbacks; subclasses implement both.
 */
package com.cloud.reader.home.login;

import com.obnoren.protocol.binary.LoginMsg;

public abstract class LoginListener {
    public abstract void onLogin(LoginMsg msg);

    public abstract void onLogout();
}
