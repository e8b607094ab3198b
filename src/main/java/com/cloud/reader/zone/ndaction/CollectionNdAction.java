package com.cloud.reader.zone.ndaction;

/**
      收藏
 */
public class CollectionNdAction extends BaseNdAction {

}
