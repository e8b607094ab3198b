package com.cloud.reader.zone.ndaction;

/**
       书签
 */
public class BookMarkNdAction extends BaseNdAction {

}
