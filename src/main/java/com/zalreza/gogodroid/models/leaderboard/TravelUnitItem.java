package com.zalreza.gogodroid.models.leaderboard;

/**
 * A travel unit (the city or region a leaderboard counts in).
 */
public class TravelUnitItem {
    private long id;
    private String name;

    public TravelUnitItem(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
