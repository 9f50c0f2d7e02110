/*
 * Declares the calls the plus dialog makes on its host to read place, trip and analytics state, to
 * report a chosen option and to close the host.
 */
package com.zalreza.gogodroid.dialogs;

public interface PlusDialogActivity {

    boolean getUserBeenHere();

    String getPlaceId();

    String getPlaceType();

    void setTripRemove(boolean val);

    boolean getTripRemove();

    String getPlaceTravelUnit();

    void didSelectOption(int option);

    String getMixpanelSource();

    int getPhotoCount();

    int getReviewCount();

    long getTripId();

    void finish();
}
