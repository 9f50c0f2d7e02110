/*
 * Abstract base for the invite contact lists: a BaseAdapter that also receives contact Cursor
 * loads, supports filtering and implements GogoContactAdapter. It holds the hosting Activity and
 * an optional invite link for subclasses to use. Clearing, counting, toggling and selecting all
 * are left to subclasses.
 */
package com.zalreza.gogodroid.invitefriends;

import android.app.Activity;
import android.app.LoaderManager;
import android.database.Cursor;
import android.widget.BaseAdapter;
import android.widget.Filterable;

import com.zalreza.utilities.contacts.GogoContactAdapter;

abstract public class ContactsAdapter extends BaseAdapter implements
        LoaderManager.LoaderCallbacks<Cursor>,
        Filterable,
        GogoContactAdapter {
    protected Activity parentActivity = null;
    protected String branchMetricsLink = null;

    public void setActivity(Activity activity) {
        parentActivity = activity;
    }

    public void setBranchMetricsLink(String strLink) {
        branchMetricsLink = strLink;
    }

    abstract public void clear();

    abstract public int getNumSelected();

    abstract public void itemClicked(int position);

    abstract public void selectAll();
}
