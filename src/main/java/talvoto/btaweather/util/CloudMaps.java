/*
 * Holds seven image samplers for cloud and rain textures as shared static constants, each built
 * once during class initialization in declaration order.
 */
package talvoto.btaweather.util;

public class CloudMaps {

    /**
     * If any sampler constructor throws, class initialization fails, and every later use of
     * CloudMaps raises an error instead of retrying.
     */
    public static final ImageSampler MAIN_SHAPE = new ImageSampler("assets/btaweather/clouds/main_shape.png");
    public static final ImageSampler LARGE_DETAILS = new ImageSampler("assets/btaweather/clouds/large_details.png");
    public static final ImageSampler VARIATION = new ImageSampler("assets/btaweather/clouds/variation.png");
    public static final ImageSampler RAIN_FRONTS = new ImageSampler("assets/btaweather/clouds/rain_fronts.png");
    public static final ImageSampler RAIN_DENSITY = new ImageSampler("assets/btaweather/clouds/rain_density.png");
    public static final ImageSampler THUNDERSTORMS = new ImageSampler("assets/btaweather/clouds/thunderstorms.png");
    public static final ImageSampler VANILLA_CLOUDS = new ImageSampler("assets/btaweather/clouds/vanilla_clouds.png");

    // Calling this loads the class, so all cloud maps above are created.
    public static void init()
    {
        // Repeated calls do nothing more, because the JVM initializes a class only once.
        return;
    }
}
