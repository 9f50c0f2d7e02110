package com.zalreza.gogodroid.tribes;

/**
 * The same screen as TribesDetailsDialogActivity, under the spelling TopicReviewsAdapter uses.
 */
public class TribesDetailsDialogActivitiy extends TribesDetailsDialogActivity {
}
