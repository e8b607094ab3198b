package com.cloud.base.model;

/**
 * A saved reading place: a bookmark, a note or a history entry. Holders keep it under this type
 * and cast it back by the open type they were given.
 */
public interface ReadRecord {
}
