/*
 * Static, process-wide lookup from gear name to Gear instance, together with a flag recording
 * whether all gears have started. Registration and removal are package-private, while name lookup
 * and the started flag are public. The list methods return fresh copies, so callers can change
 * them without touching the registry.
 */
package cn.talreren.box;

import cn.talreren.gear.Gear;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GearRegistry {

    private static ConcurrentHashMap<String, Gear> gearNameToBean = new ConcurrentHashMap<>();

    private static boolean allStarted = false;

    /**
     * The first registration under a name wins. A later gear with the same name is ignored without
     * any error.
     */
    static void registerGear(String gearName, Gear gear) {
        gearNameToBean.putIfAbsent(gearName, gear);
    }

    static void unregisterGear(String gearName) {
        gearNameToBean.remove(gearName);
    }

    public static Gear getGearByName(String gearName) {
        return gearNameToBean.get(gearName);
    }

    static List<Gear> getAllGears() {
        List<Gear> list = new ArrayList<>();
        Collection<Gear> values = gearNameToBean.values();
        list.addAll(values);
        return list;
    }

    /**
     * Returns a copy of the names sorted into natural String order, so listings come out in a
     * stable order.
     */
    static List<String> getAllGearNames() {
        List<String> list = new ArrayList<>();
        Set<String> keySet = gearNameToBean.keySet();
        list.addAll(keySet);
        Collections.sort(list);
        return list;
    }

    /**
     * Empties the current map, then swaps in a fresh one and resets the started flag to false.
     */
    static void clear() {
        gearNameToBean.clear();
        gearNameToBean = new ConcurrentHashMap<>();
        allStarted = false;
    }

    static boolean isEmpty() {
        if (gearNameToBean.size() == 0) {
            return true;
        }
        return false;
    }

    public static boolean isAllStarted() {
        return allStarted;
    }

    static void setAllStarted(boolean allStarted) {
        GearRegistry.allStarted = allStarted;
    }

}
