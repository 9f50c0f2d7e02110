package com.zalreza.utilities.ui;

/**
 * The paging adapter base under its newer name; see com.zalreza.utilities.GogoBaseAdapter.
 */
public abstract class GogoBaseAdapter extends com.zalreza.utilities.GogoBaseAdapter {
}
