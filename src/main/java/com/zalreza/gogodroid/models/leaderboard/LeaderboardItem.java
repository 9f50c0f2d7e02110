/*
 * Read-only record of one leaderboard entry: an id, display and name strings, email, three picture
 * sizes, social handles, a token, region, relevance score, rank, and flags for new, profile image,
 * followed by the current user, and pro. The class declares no constructor or setters and every
 * field is private, so each value stays at its Java default (null, 0 or false) unless set
 * reflectively. Each getter returns its field unchanged.
 */
package com.zalreza.gogodroid.models.leaderboard;

public class LeaderboardItem {
    private String id;
    private String displayName;
    private String fullName;
    private String email;
    private String pictureThumb;
    private String pictureMedium;
    private String pictureLarge;
    private String mixpanelToken;
    private String twitterUsername;
    private String fbFirstName;
    private String fbLastName;
    private String region;
    /**
     * Both ints read 0 when never populated, so an unset rank or score looks the same as a real 0.
     */
    private int relevanceScore;
    private int leaderboardRank;
    private boolean isNew;
    private boolean hasProfileImage;
    private boolean currentUserFollow;
    private boolean isPro;

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }

    public String getPictureThumb() {
        return pictureThumb;
    }

    public String getPictureMedium() {
        return pictureMedium;
    }

    public String getPictureLarge() {
        return pictureLarge;
    }

    public String getMixpanelToken() {
        return mixpanelToken;
    }

    public String getTwitterUsername() {
        return twitterUsername;
    }

    public String getFbFirstName() {
        return fbFirstName;
    }

    public String getFbLastName() {
        return fbLastName;
    }

    public boolean isNew() {
        return isNew;
    }

    /**
     * The getter keeps an is-prefix on a field already named hasProfileImage.
     */
    public boolean isHasProfileImage() {
        return hasProfileImage;
    }

    public boolean isPro() {
        return isPro;
    }

    public boolean isCurrentUserFollow() {
        return currentUserFollow;
    }

    public String getRegion() {
        return region;
    }

    public int getRelevanceScore() {
        return relevanceScore;
    }

    public int getLeaderboardRank() {
        return leaderboardRank;
    }
}
