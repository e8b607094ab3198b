/*
 * Abstract base for card action handlers that receive dispatched card events.
 */
package com.cloud.reader.zone.personal.card;

public abstract class AccountActionBase implements CardAdapter.ActionListener {

}
