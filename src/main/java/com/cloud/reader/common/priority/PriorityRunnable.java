/*
 * Runnable that carries a Priority; PriorityThreadPool.submit accepts only these for Runnable
 * tasks.
 */
package com.cloud.reader.common.priority;

public abstract class PriorityRunnable extends Priority implements Runnable {

}
