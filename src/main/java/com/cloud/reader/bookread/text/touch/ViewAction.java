/*
 * Empty abstract base type; it declares no members or behaviour.
 */
package com.cloud.reader.bookread.text.touch;

public abstract class ViewAction {
}
