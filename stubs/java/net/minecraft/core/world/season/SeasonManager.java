// Stand-in for the game's season manager: holds the current season, which a run sets.
package net.minecraft.core.world.season;

public class SeasonManager {
    private Season currentSeason = Seasons.OVERWORLD_SPRING;

    public Season getCurrentSeason() {
        return currentSeason;
    }

    public void setCurrentSeason(Season season) {
        currentSeason = season;
    }
}
