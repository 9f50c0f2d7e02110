/*
 * Turns an expertise level name, matched case-insensitively, into an ordinal from 0 to 9, and then
 * turns that ordinal into the string and drawable resource ids for the level. getIndex resolves
 * the name once and caches the ordinal. Every resource getter calls getIndex and switches on the
 * result, so the ten names, ordinals and resource sets must stay in the same order. A name outside
 * the ten gives index -1. With that index the title, description and small drawable getters return
 * -1, and the large drawable getter returns 0.
 */
package com.zalreza.gogodroid.guides;

import com.zalreza.gogodroid.R;

public class Expertise {
    /**
     * Lowercased copy of the constructor argument, and the only input getIndex matches against.
     */
    private String exp;
    /**
     * Cached ordinal. -1 means not yet resolved, and it is also the result stored for an
     * unrecognised name.
     */
    private int index = -1;

    public Expertise(String value) {
        // Lowercasing lets 'Guru' or 'GURU' match the 'guru' case in getIndex. A null value throws
        // NullPointerException here.
        exp = value.toLowerCase();
    }

    /**
     * Returns the title string id for the cached ordinal. For example, 'scout' gives index 1 and
     * so expertise_scout. An index outside 0..9 leaves res at -1.
     */
    public int getTitleRes() {

        int res = -1;

        switch (getIndex()) {
            case 0:
                res = R.string.expertise_tourist;
                break;
            case 1:
                res = R.string.expertise_scout;
                break;
            case 2:
                res = R.string.expertise_explorer;
                break;
            case 3:
                res = R.string.expertise_connoisseur;
                break;
            case 4:
                res = R.string.expertise_expert;
                break;
            case 5:
                res = R.string.expertise_guru;
                break;
            case 6:
                res = R.string.expertise_maven;
                break;
            case 7:
                res = R.string.expertise_master;
                break;
            case 8:
                res = R.string.expertise_authority;
                break;
            case 9:
                res = R.string.expertise_enlightened;
                break;
        }
        return res;
    }

    public int getIndex() {

        int result = 0;
        // Return the cached ordinal when one was already resolved, which skips the string switch.
        if (this.index != -1) {
            return this.index;
        }

        // The case order fixes the ranking, from 'tourist' as 0 to 'enlightened' as 9. The
        // resource getters rely on the same numbering.
        switch (exp) {
            case "tourist":
                result = 0;
                break;
            case "scout":
                result = 1;
                break;
            case "explorer":
                result = 2;
                break;
            case "connoisseur":
                result = 3;
                break;
            case "expert":
                result = 4;
                break;
            case "guru":
                result = 5;
                break;
            case "maven":
                result = 6;
                break;
            case "master":
                result = 7;
                break;
            case "authority":
                result = 8;
                break;
            case "enlightened":
                result = 9;
                break;
            default:
                result = -1;
                break;
        }

        // Caches the result. Because -1 is also the not-yet-resolved marker, an unknown name is
        // matched again on every call.
        this.setIndex(result);
        return result;

    }

    /**
     * Same mapping as getTitleRes, but to the _desc strings. Unknown levels give -1.
     */
    public int getDescriptionRes() {

        int res = -1;
        switch (getIndex()) {
            case 0:
                res = R.string.expertise_tourist_desc;
                break;
            case 1:
                res = R.string.expertise_scout_desc;
                break;
            case 2:
                res = R.string.expertise_explorer_desc;
                break;
            case 3:
                res = R.string.expertise_connoisseur_desc;
                break;
            case 4:
                res = R.string.expertise_expert_desc;
                break;
            case 5:
                res = R.string.expertise_guru_desc;
                break;
            case 6:
                res = R.string.expertise_maven_desc;
                break;
            case 7:
                res = R.string.expertise_master_desc;
                break;
            case 8:
                res = R.string.expertise_authority_desc;
                break;
            case 9:
                res = R.string.expertise_enlightened_desc;
                break;

        }
        return res;
    }

    /**
     * Small badge drawable for the level, or -1 when the index is not in 0..9.
     */
    public int getDrawableRes() {

        int result = -1;
        switch (getIndex()) {
            case 0:
                result = R.drawable.expertise_tourist;
                break;
            case 1:
                result = R.drawable.expertise_scout;
                break;
            case 2:
                result = R.drawable.expertise_explorer;
                break;
            case 3:
                result = R.drawable.expertise_connoisseur;
                break;
            case 4:
                result = R.drawable.expertise_expert;
                break;
            case 5:
                result = R.drawable.expertise_guru;
                break;
            case 6:
                result = R.drawable.expertise_maven;
                break;
            case 7:
                result = R.drawable.expertise_master;
                break;
            case 8:
                result = R.drawable.expertise_authority;
                break;
            case 9:
                result = R.drawable.expertise_enlightened;
                break;
        }

        return result;
    }

    public int getDrawableLargeRes() {

        // Unlike the other getters, this one starts at 0, so an unknown level returns 0 rather
        // than -1.
        int result = 0;
        switch (getIndex()) {
            case 0:
                result = R.drawable.expertise_tourist_large;
                break;
            case 1:
                result = R.drawable.expertise_scout_large;
                break;
            case 2:
                result = R.drawable.expertise_explorer_large;
                break;
            case 3:
                result = R.drawable.expertise_connoisseur_large;
                break;
            case 4:
                result = R.drawable.expertise_expert_large;
                break;
            case 5:
                result = R.drawable.expertise_guru_large;
                break;
            case 6:
                result = R.drawable.expertise_maven_large;
                break;
            case 7:
                result = R.drawable.expertise_master_large;
                break;
            case 8:
                result = R.drawable.expertise_authority_large;
                break;
            case 9:
                result = R.drawable.expertise_enlightened_large;
                break;
        }

        return result;

    }

    /**
     * Returns the lowercased name, not the string passed to the constructor.
     */
    public String getExpertise() {
        return this.exp;
    }

    private void setIndex(int value) {
        index = value;
    }
}
