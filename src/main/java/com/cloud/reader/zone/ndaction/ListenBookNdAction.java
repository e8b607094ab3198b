/*
 * Adds nothing to ReadMetaNdAction, so it runs that class's processAction flow, whose onProcess
 * hook is empty there.
 */
package com.cloud.reader.zone.ndaction;

public class ListenBookNdAction extends ReadMetaNdAction{

}
