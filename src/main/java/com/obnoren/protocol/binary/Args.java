/*
 * Serializable base for the parsed entity classes; it declares no members.
 */
package com.obnoren.protocol.binary;

import java.io.Serializable;

public abstract class Args implements Serializable {
    private static final long serialVersionUID = 1L;
}
