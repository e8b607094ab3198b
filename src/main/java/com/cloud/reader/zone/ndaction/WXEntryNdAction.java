/*
 * Overrides nothing; dispatching it returns -1 and reports failure.
 */
package com.cloud.reader.zone.ndaction;

public class WXEntryNdAction extends BaseNdAction {
}
