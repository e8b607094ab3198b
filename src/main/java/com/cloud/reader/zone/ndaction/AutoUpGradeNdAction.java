/*
 * An action that adds no behavior to BaseNdAction.
 */
package com.cloud.reader.zone.ndaction;

public class AutoUpGradeNdAction extends BaseNdAction {
}
