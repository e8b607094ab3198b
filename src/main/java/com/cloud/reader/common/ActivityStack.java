/*
 * Keeps one process-wide stack of BaseActivity instances with the newest on top, obtained through
 * getInstance. A separate count is used as the number of live entries for every index-based
 * lookup. Most operations are wrapped in a StackTask whose execute first trims the stack to its
 * newest 16 entries, or empties it when count is zero or below, and only then runs the operation.
 * Pushing an activity that is already present moves it to the top instead of adding it twice. The
 * static helpers ask ActivityManager for the top running task to tell whether this app's package
 * is in front.
 */
package com.cloud.reader.common;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;

import com.cloud.reader.ApplicationInit;
import com.cloud.reader.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class ActivityStack {
	/**
	 * Entries treated as live. pop, push, removeActivity, clear and StackTask.execute keep it in
	 * step with stack, and it is used instead of stack.size() as the index bound.
	 */
	int count = 0;
	/**
	 * Index 0 holds the oldest activity and the last index the newest, because Stack.push appends
	 * at the end.
	 */
	Stack<BaseActivity> stack = new Stack<BaseActivity>();

	private ActivityStack(){}

	/**
	 * The holder class is initialized on first use, and the JVM creates INSTANCE only once.
	 */
	public static ActivityStack getInstance(){
		return SingletonHolder.INSTANCE;
	}

	public void clear(){
		if (null != stack){
			stack.clear();
		}
		count = 0;
	}

	public BaseActivity pop() {
		return new StackTask<BaseActivity>() {
			public BaseActivity run() {
				return popTop();
			}

			public BaseActivity popTop(){
				BaseActivity activity = null;
				if (null != stack && !stack.isEmpty()){
					activity = stack.pop();
				}
				if (null != activity){
					count--;
				}
				return activity;
			}

		}.execute();

	}

	public BaseActivity remove(final BaseActivity activity){
		return new StackTask<BaseActivity>(){
			public BaseActivity run(){
				return removeSelf();
			}

			public BaseActivity removeSelf(){
				return removeActivity(activity);
			}

		}.execute();
	}

	/**
	 * Matches are collected from newest to oldest before any finish call, so changes made to the
	 * stack while finishing cannot disturb the scan. Activities already finishing are skipped.
	 * This reads count directly, without the trimming StackTask applies.
	 */
	public void finishMatching(ActivityPredicate predicate) {
		List<BaseActivity> matchedList = new ArrayList<BaseActivity>();
		for (int i=count-1;i>=0;i--){
			BaseActivity activity = stack.get(i);
			if (null != activity && predicate.matches(activity)){
				matchedList.add(activity);
			}
		}
		for (BaseActivity activity : matchedList) {
			if (null != activity && !activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	public boolean containsMatching(ActivityPredicate predicate){
		return null != findMatching(predicate);
	}


	public BaseActivity peek(){
		return new StackTask<BaseActivity>(){
			public BaseActivity run(){
				return peekTop();
			}

			public BaseActivity peekTop(){
				BaseActivity activity = null;
				if (null != stack && !stack.isEmpty()){
					activity =  stack.peek();
				}
				return activity;
			}
		}.execute();
	}

	/**
	 * Index 0 is the top. With count 5 and index 1, i = 5 - 1 - 1 = 3, the second newest. An index
	 * of 5 or more, or a negative one, puts i outside 0..4 and gives null.
	 */
	public BaseActivity getFromTop(final int index){
		return new StackTask<BaseActivity>(){
			public BaseActivity run(){
				return fetchFromTop();
			}

			public BaseActivity fetchFromTop(){
				BaseActivity activity = null;
				if (count > 0){
					int i = count-index-1;
					if (i>=0 && i<count){
						activity = stack.get(i);
					}
				}
				return activity;
			}

		}.execute();
	}

	/**
	 * Scans down from the newest entry, skipping nulls and finishing activities. Returns null when
	 * every entry is finishing or none are counted.
	 */
	public BaseActivity getTopUnfinished(){
		return new StackTask<BaseActivity>(){
			public BaseActivity run(){
				return topUnfinished();
			}

			public BaseActivity topUnfinished(){

				BaseActivity activity = null;
				if (count > 0){
					for (int i=count-1; i>=0; i--){
						activity = stack.get(i);
						if (null != activity && !activity.isFinishing()){
							return activity;
						}
					}
				}
				return null;
			}

		}.execute();
	}

	/**
	 * Returns the pushed activity, since Stack.push returns its argument. Trimming runs before the
	 * push, so with count 16 the stack briefly holds 17 entries until the next operation drops the
	 * oldest.
	 */
	public BaseActivity push(final BaseActivity activity){
		return new StackTask<BaseActivity>(){
			public BaseActivity run(){
				return pushActivity();
			}

			public BaseActivity pushActivity(){
				removeActivity(activity);
				count++;
				return null != stack ? stack.push(activity) : null;
			}

		}.execute();
	}

	public int size(){
		return count;
	}

	/**
	 * Returns the newest activity the predicate accepts. Unlike in finishMatching, the predicate
	 * may receive null entries here.
	 */
	public BaseActivity findMatching(final ActivityPredicate predicate){
		return new StackTask<BaseActivity>(){
			public BaseActivity run(){
				return findFirst();
			}

			public BaseActivity findFirst(){
				if (count > 0) {
					for (int i = count-1;i>=0;i--){
						final BaseActivity activity = stack.get(i);
						if (predicate.matches(activity)){
							return activity;
						}
					}
				}
				return null;
			}

		}.execute();
	}

	/**
	 * Compares by reference while searching from the top, and removes only the newest occurrence.
	 * Returns the removed activity, or null when it is not found, activity is null or count is
	 * zero.
	 */
	private BaseActivity removeActivity(final BaseActivity activity){
		if (count > 0 && activity != null){
			for (int i = count-1; i>=0; i--){
				BaseActivity activity1 = (null != stack && !stack.isEmpty()) ? stack.get(i) : null;
				if (null != activity1 && activity1==activity){
					if (null != stack){
						stack.remove(i);
						count--;
					}
					return activity1;
				}
			}
		}
		return null;
	}

	/**
	 * Return whether the app is in foreground.
	 */
	public static boolean isAppInForeground() {
		// Compares the package of the top task's top activity with ApplicationInit.packageName;
		// false when no task info comes back.
		RunningTaskInfo info = getTopTask();
		return info != null
				&& ApplicationInit.packageName.equals(info.topActivity.getPackageName());
	}

	public static RunningTaskInfo getTopTask() {
		List<RunningTaskInfo> taskInfoList = getRunningTasks(1);
		return (taskInfoList != null && !taskInfoList.isEmpty()) ? taskInfoList.get(0) : null;
	}

	/**
	 * A non-positive count returns null without querying the system.
	 */
	public static List<RunningTaskInfo> getRunningTasks(int numTasks) {
		if (numTasks <= 0)
			return null;

		ActivityManager am = (ActivityManager) ApplicationInit.appContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		return am.getRunningTasks(numTasks);
	}

	private static class SingletonHolder {
		private static final ActivityStack INSTANCE = new ActivityStack();
	}

	public static interface ActivityPredicate {
		public boolean matches(BaseActivity activity);
	}

	// 执行前把栈大小限制在16以内
	abstract class StackTask<T> {

		public abstract T run();

		public T execute(){
			if (count>16){
				// With count 20 this loop runs 4 times, each time removing index 0. That drops the
				// four oldest activities and leaves 16.
				for (int i=count-16;i>0;i--){
					if (null != stack){
						stack.remove(0);
					}
				}
				count = 16;
			}else if (count<=0){
				// A count at or below zero means the stack should be empty, so leftover entries
				// are discarded to bring the two back in step.
				if (null != stack && !stack.isEmpty()){
					stack.clear();
				}
				count = 0;
			}
			return run();
		}

	}

}
