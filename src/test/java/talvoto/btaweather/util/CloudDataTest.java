/*
 * Tests CloudData's seasonal cloud and rain sampling: the sky must have both clear and covered
 * areas, rain must fall only under cloud and move with the cloud scroll, winter must be cloudier
 * than summer, and there must be no cloud below the cloud base. The helper cloudIn counts cloud
 * voxels in one column by testing density against the coverage for that column's front. The helper
 * cloudOverTheArea adds those counts over a grid. Every helper reads the world field, so each test
 * calls in() first to set the season that the CloudData calls will see.
 */
package talvoto.btaweather.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.world.Dimension;
import net.minecraft.core.world.World;
import net.minecraft.core.world.season.Season;
import net.minecraft.core.world.season.Seasons;
import net.minecraft.core.world.type.WorldType;
import net.minecraft.core.world.wind.WindProvider;

import org.junit.jupiter.api.Test;

class CloudDataTest {
    /**
     * JUnit builds a new instance for each test method by default, so each test gets a fresh
     * world, and the tests only change its season.
     */
    private final World world = new World(Dimension.OVERWORLD, new WorldType(64, new WindProvider()), 64);

    /**
     * Changes the season of the shared world in place. The returned world is the same object, so
     * callers here ignore it.
     */
    private World in(Season season) {
        world.seasonManager.setCurrentSeason(season);
        return world;
    }

    /** Cloud voxels in a column, sampled every 2 blocks up the layer as the renderer does. */
    private int cloudIn(int x, int z) {
        // The front is sampled once per column and reused for the coverage and for every density
        // call, so the whole column is judged under one front.
        float front = CloudData.sampleFrontSeasonal(world, x, z, 0.1);
        float coverage = CloudData.getCoverageSeasonal(world, front);
        int voxels = 0;
        for (int y = 0; y < 64; y += 2) {
            // A voxel counts when its density reaches the coverage; equal counts as cloud. With y
            // going 0, 2, …, 62, a column holds at most 32 voxels.
            if (CloudData.getCloudDensitySeasonal(world, x, y, z, front) >= coverage) voxels++;
        }
        return voxels;
    }

    private int cloudOverTheArea() {
        int voxels = 0;
        // 64 by 64 columns spaced 16 apart gives 4096 columns, so the total is at most 4096 × 32 =
        // 131072 voxels.
        for (int x = 0; x < 1024; x += 16) {
            for (int z = 0; z < 1024; z += 16) voxels += cloudIn(x, z);
        }
        return voxels;
    }

    @Test
    void theSkyHasCoveredAndClearAreas() {
        in(Seasons.OVERWORLD_SUMMER);
        int covered = 0;
        int clear = 0;
        // 16 areas along x, all starting at z 300. Each area samples 8 × 8 = 64 columns, so it
        // holds at most 64 × 32 = 2048 voxels.
        for (int x = 0; x < 1024; x += 64) {
            // 64 by 64 blocks, about two cloud chunks a side
            int area = 0;
            for (int dx = 0; dx < 64; dx += 8) {
                for (int dz = 0; dz < 64; dz += 8) area += cloudIn(x + dx, 300 + dz);
            }
            // An area is clear only with no voxel at all, and covered only above 64, which is more
            // than one voxel per sampled column on average. Areas in between count as neither.
            if (area == 0) clear++;
            if (area > 64) covered++;
        }
        assertTrue(covered > 0 && clear > 0, covered + " covered, " + clear + " clear");
    }

    @Test
    void rainFallsUnderCloudAndDriftsWithTheScroll() {
        in(Seasons.OVERWORLD_SPRING);
        int raining = 0;
        int dry = 0;
        int base = CloudData.getCloudHeight(world);
        // 86 columns, 24 blocks apart, all at z 40 and height 64, with no scroll.
        for (int x = 0; x < 2048; x += 24) {
            boolean rains = CloudData.isRainingSeasonalVector(world, x, 64, 40, 0.0f, 0.0f);
            if (rains) {
                raining++;
                // Probes at the block centre (+0.5) and 7.5 blocks above the cloud base, so a
                // raining column must have cloud in the layer straight above it.
                assertTrue(CloudData.inCloudSeasonalVector(world, x + 0.5, base + 7.5, 40.5, 0.0f, 0.0f) > 0.0f, "no cloud over rain at " + x);
            } else {
                dry++;
            }
            // One scroll unit carries the whole field 32 blocks along, on either axis.
            assertEquals(rains, CloudData.isRainingSeasonalVector(world, x + 32, 64, 40, 1.0f, 0.0f), "at " + x);
            // Sampling at position p with scroll s must equal sampling at p − 32s with no scroll.
            // On Z, 8 − 32 × (−1) = 40, so a negative scroll shifts the match the other way.
            assertEquals(rains, CloudData.isRainingSeasonalVector(world, x, 64, 8, 0.0f, -1.0f), "at " + x);
        }
        assertTrue(raining > 0 && dry > 0, raining + " raining, " + dry + " dry");
    }

    @Test
    void winterLeansWetterThanSummer() {
        in(Seasons.OVERWORLD_SUMMER);
        int summer = cloudOverTheArea();
        // Summer's coverage for front 0.5 is read before the season switch, because
        // getCoverageSeasonal takes the world and the assertion below shows the season changes its
        // result.
        float summerCoverage = CloudData.getCoverageSeasonal(world, 0.5f);
        in(Seasons.OVERWORLD_WINTER);
        int winter = cloudOverTheArea();
        assertTrue(winter > summer, winter + " winter voxels, " + summer + " summer");
        // Under the same front, winter's cloud needs less density.
        assertTrue(CloudData.getCoverageSeasonal(world, 0.5f) < summerCoverage);
        // getCoverage takes no world, so this checks the unseasoned front-to-coverage rule on its
        // own: 0.8 must need less density than 0.2.
        assertTrue(CloudData.getCoverage(0.8f) < CloudData.getCoverage(0.2f), "a stronger front gives more cloud");
    }

    @Test
    void inCloudIsZeroBelowTheBaseAndPositiveInsideACloud() {
        in(Seasons.OVERWORLD_SUMMER);
        int base = CloudData.getCloudHeight(world);
        // Scans 512 columns along z 0 and uses only the first one with at least 3 voxels, so the
        // checks run inside a real cloud.
        for (int x = 0; x < 4096; x += 8) {
            if (cloudIn(x, 0) < 3) continue;
            // Exactly zero half a block under the base.
            assertEquals(0.0f, CloudData.inCloudSeasonalVector(world, x + 0.5, base - 0.5, 0.5, 0.0f, 0.0f));
            // One block above the base must already be inside the cloud.
            assertTrue(CloudData.inCloudSeasonalVector(world, x + 0.5, base + 1.0, 0.5, 0.0f, 0.0f) > 0.0f);
            return;
        }
        // Reached only when none of the 512 columns had enough cloud.
        throw new AssertionError("no cloud found");
    }
}
