/*
 * Builds a bare Window for a Context by reflection on the platform's internal policy classes, and
 * returns null if a reflective step fails.
 */
package com.cloud.reader.window;

import android.content.Context;
import android.os.Build;
import android.view.Window;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 类描述：创建PhoneWindow
 */
public class WindowFactory {
    /**
     * 创建一个窗口
     *
     * @param context 上下文
     * @return 创建出来的窗口，失败时为null
     */
    public static Window createWindow(Context context) {
        Window window = null;
        int versionInt = Build.VERSION.SDK_INT;

        // From API 23 (M) on, the window comes from PhoneWindow's public constructor taking a
        // Context. Below that, it comes from the static PolicyManager.makeNewWindow.
        if (versionInt >= Build.VERSION_CODES.M) {
            try {
                Class<?> clazz = Class.forName("com.android.internal.policy.PhoneWindow");
                Constructor<?> constructor = clazz.getConstructor(Context.class);
                window = (Window) constructor.newInstance(context);
            } catch (ClassNotFoundException e) {
                // Each caught failure is printed and leaves window null.
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } else {
            try {
                Class<?> clazz = Class.forName("com.android.internal.policy.PolicyManager");
                Method method = clazz.getMethod("makeNewWindow", Context.class);
                method.setAccessible(true);
                // makeNewWindow is static, so invoke gets null as its receiver.
                window = (Window) method.invoke(null, context);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return window;
    }
}
