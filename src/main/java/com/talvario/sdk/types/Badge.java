package com.talvario.sdk.types;

/**
 * One badge of the user: what it is for, how far the user is towards it, and whether it was
 * achieved and claimed. Badges order by achievement first, then by progress.
 */
public class Badge implements Comparable<Badge>, java.io.Serializable {
    public String id;
    public String title;
    public String text;
    public String summary;
    public String achievedUrl;
    public int progress;
    public Boolean achieved;
    public Boolean claimed;

    public Badge() {
    }

    public Badge(Badge other) {
        this.id = other.id;
        this.title = other.title;
        this.text = other.text;
        this.summary = other.summary;
        this.achievedUrl = other.achievedUrl;
        this.progress = other.progress;
        this.achieved = other.achieved;
        this.claimed = other.claimed;
    }

    public boolean isAchieved() {
        return Boolean.TRUE.equals(achieved);
    }

    @Override
    public int compareTo(Badge other) {
        if (isAchieved() != other.isAchieved()) {
            return isAchieved() ? 1 : -1;
        }
        return Integer.compare(progress, other.progress);
    }

    @Override
    public String toString() {
        return "Badge{id='" + id + "', progress=" + progress + ", achieved=" + achieved + ", claimed=" + claimed + "}";
    }
}
