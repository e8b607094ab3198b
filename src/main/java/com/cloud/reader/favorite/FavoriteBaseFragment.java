/*
 * Base page type for the history fragments; it adds nothing to ActivityPage.
 */
package com.cloud.reader.favorite;

import com.cloud.reader.view.ActivityPage;

public class FavoriteBaseFragment extends ActivityPage {

}
