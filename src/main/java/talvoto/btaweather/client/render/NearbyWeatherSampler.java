/*
 * Estimates how much rain and storm surround a block position by sampling a circle of columns
 * around it every 8 blocks. Both public methods give each sample a linear distance falloff, blend
 * the weighted mean with the strongest single sample, and clamp the result to 0..1. Front and
 * thunder values come from CloudData at positions shifted by the cloud scroll, and
 * SeasonWeatherProfile combines them into a storm strength. No state is kept between calls.
 */
package talvoto.btaweather.client.render;

import talvoto.btaweather.util.CloudData;
import talvoto.btaweather.util.MathUtil;
import talvoto.btaweather.util.SeasonWeatherProfile;

import net.minecraft.core.world.World;

public final class NearbyWeatherSampler {
    private NearbyWeatherSampler() {
    }

    public static float sampleNearbyRainInfluence(World world, int px, int py, int pz, float scrollX, float scrollZ) {
        if (world == null) {
            return 0f;
        }

        // Offsets run from -72 to 72 on both axes; the circle test drops the square's corners, and
        // samples exactly 72 blocks out get weight 0 and are skipped.
        final int radius = 72;
        final int step = 8;

        float weighted = 0f;
        float totalWeight = 0f;
        float maxHit = 0f;

        for (int dx = -radius; dx <= radius; dx += step) {
            for (int dz = -radius; dz <= radius; dz += step) {
                int distSqr = dx * dx + dz * dz;
                if (distSqr > radius * radius) {
                    continue;
                }

                float dist = (float) Math.sqrt(distSqr);
                float weight = 1f - (dist / radius);
                if (weight <= 0f) {
                    continue;
                }

                int wx = px + dx;
                int wz = pz + dz;

                // Only raining columns add to totalWeight, so avg is the mean strength of the rain
                // that was found, not how much of the circle it covers.
                if (!CloudData.isRainingSeasonalVector(world, wx, py, wz, scrollX, scrollZ)) {
                    continue;
                }

                float front = sampleFront(world, wx, wz, scrollX, scrollZ);
                float thunder = sampleThunder(world, wx, wz, scrollX, scrollZ);
                float stormStrength = SeasonWeatherProfile.getLocalStormStrength(world, front, thunder);

                // Worked case at the centre (weight 1): front 0 and storm 0 give hit 0.45 × 0.78 =
                // 0.351 and a result of 0.351 × (0.62 + 0.78) ≈ 0.49, while front 1 and storm 1
                // give 1.4, which is clamped to 1.
                float hit = (0.45f + front * 0.55f) * weight;
                hit *= 0.78f + stormStrength * 0.22f;

                weighted += hit;
                totalWeight += weight;
                if (hit > maxHit) {
                    maxHit = hit;
                }
            }
        }

        if (totalWeight <= 0.0001f) {
            return 0f;
        }

        float avg = weighted / totalWeight;
        float value = avg * 0.62f + maxHit * 0.78f;
        return MathUtil.clamp(value, 0f, 1f);
    }

    public static float sampleNearbyStormInfluence(World world, int px, int py, int pz, float scrollX, float scrollZ) {
        if (world == null) {
            return 0f;
        }

        final int radius = 96;
        final int step = 8;

        float weighted = 0f;
        float totalWeight = 0f;
        float maxHit = 0f;

        for (int dx = -radius; dx <= radius; dx += step) {
            for (int dz = -radius; dz <= radius; dz += step) {
                int distSqr = dx * dx + dz * dz;
                if (distSqr > radius * radius) {
                    continue;
                }

                float dist = (float) Math.sqrt(distSqr);
                float weight = 1f - (dist / radius);
                if (weight <= 0f) {
                    continue;
                }

                int wx = px + dx;
                int wz = pz + dz;

                // Unlike the rain sampler, every column in the 96-block circle is tested with no
                // rain check, and columns at or below 0.01 storm strength stay out of both sums.
                float front = sampleFront(world, wx, wz, scrollX, scrollZ);
                float thunder = sampleThunder(world, wx, wz, scrollX, scrollZ);
                float stormStrength = SeasonWeatherProfile.getLocalStormStrength(world, front, thunder);

                if (stormStrength <= 0.01f) {
                    continue;
                }

                float hit = stormStrength * weight;
                weighted += hit;
                totalWeight += weight;
                if (hit > maxHit) {
                    maxHit = hit;
                }
            }
        }

        if (totalWeight <= 0.0001f) {
            return 0f;
        }

        float avg = weighted / totalWeight;
        float value = avg * 0.52f + maxHit * 0.86f;
        return MathUtil.clamp(value, 0f, 1f);
    }

    /**
     * Moves the sample point back 32 blocks per unit of scroll, so the field is read where the
     * drifted clouds now lie; the last argument goes to CloudData as given.
     */
    private static float sampleFront(World world, int x, int z, float scrollX, float scrollZ) {
        float adjustedX = x - scrollX * 32.0f;
        float adjustedZ = z - scrollZ * 32.0f;
        return CloudData.sampleFrontSeasonal(world, adjustedX, adjustedZ, 0.10);
    }

    private static float sampleThunder(World world, int x, int z, float scrollX, float scrollZ) {
        float adjustedX = x - scrollX * 32.0f;
        float adjustedZ = z - scrollZ * 32.0f;
        return CloudData.sampleThunderstormSeasonal(world, adjustedX, adjustedZ, 0.05);
    }
}
