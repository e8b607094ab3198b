/*
 * Declares no members of its own, so every call runs BaseNdAction's behavior unchanged.
 */
package com.cloud.reader.zone.ndaction;

public class NewsNdAction extends BaseNdAction {

}
