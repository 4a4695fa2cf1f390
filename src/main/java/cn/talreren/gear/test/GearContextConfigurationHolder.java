/*
 * Static, process-wide store for the current test class's gear settings. GearTestExecutionListener
 * fills it in beforeTestClass, GearContextLoader reads it when it builds the context, and
 * afterTestClass clears it. Each class run overwrites the values of the class before it.
 */
package cn.talreren.gear.test;

public class GearContextConfigurationHolder {
    private static String boxName = null;
    private static String boxHome = null;
    private static String gearName = null;
    /**
     * Starts at 1000 ms, the same as the annotation default; the loader turns this value into a
     * count of one-second polls.
     */
    private static long gearStartTimeout = 1000L;
    private static boolean closeSpringAfterMethod = false;

    public static String getBoxName() {
        return boxName;
    }

    public static void setBoxName(String boxName) {
        GearContextConfigurationHolder.boxName = boxName;
    }

    public static String getBoxHome() {
        return boxHome;
    }

    public static void setBoxHome(String boxHome) {
        GearContextConfigurationHolder.boxHome = boxHome;
    }

    public static String getGearName() {
        return gearName;
    }

    public static void setGearName(String gearName) {
        GearContextConfigurationHolder.gearName = gearName;
    }

    public static long getGearStartTimeout() {
        return gearStartTimeout;
    }

    public static void setGearStartTimeout(long gearStartTimeout) {
        GearContextConfigurationHolder.gearStartTimeout = gearStartTimeout;
    }

    public static boolean isCloseSpringAfterMethod() {
        return closeSpringAfterMethod;
    }

    public static void setCloseSpringAfterMethod(boolean closeSpringAfterMethod) {
        GearContextConfigurationHolder.closeSpringAfterMethod = closeSpringAfterMethod;
    }

    /**
     * Puts back the initial field values: the three names become null, the timeout 1000 ms and the
     * close flag false.
     */
    public static void clear() {
        boxName = null;
        boxHome = null;
        gearName = null;
        gearStartTimeout = 1000L;
        closeSpringAfterMethod = false;
    }
}
