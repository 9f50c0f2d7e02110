package com.zalreza.gogodroid.globalsearch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.zalreza.gogodroid.R;

/**
 * The regions offered before the user searches: row 0 is the current location, the others the
 * top destinations with their tribes.
 */
public class RegionSearchDefaults {

    public static class RegionItem {
        public String id;
        public String name;
        public int photoId;
        public String photoUrl;
        public List<String> tribes;

        RegionItem(String id, String name, int photoId, String... tribes) {
            this.id = id;
            this.name = name;
            this.photoId = photoId;
            this.tribes = new ArrayList<String>(Arrays.asList(tribes));
        }
    }

    /** A new list each time: callers change row 0. */
    public static ArrayList<RegionItem> getTopDestinations() {
        ArrayList<RegionItem> items = new ArrayList<RegionItem>();
        items.add(new RegionItem(null, null, R.drawable.default_cover));
        items.add(new RegionItem("100", "Lisbon", R.drawable.destination_lisbon, "Foodie", "Culture"));
        items.add(new RegionItem("101", "Porto", R.drawable.destination_porto, "Backpacker", "Foodie"));
        return items;
    }
}
