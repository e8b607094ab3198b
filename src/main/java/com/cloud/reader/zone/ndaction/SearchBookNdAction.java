/*
 * Overrides nothing, so both perform paths return -1 and dispatching fails.
 */
package com.cloud.reader.zone.ndaction;

public class SearchBookNdAction extends BaseNdAction {
}
