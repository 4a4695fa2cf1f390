/*
 * Enumerates configuration groups by their lowercase names and maps text back to a group, ignoring
 * case.
 */
package cn.talreren.common;

import java.util.ArrayList;
import java.util.List;

/**
 * 配置类型枚举
 */
public enum ConfigGroup {
    
    BOX("box"),
    
    GEAR("gear"),
    
    //TDDL数据源配置枚举
    TDDL("tddl");
    
    private String value;
    
    private ConfigGroup(String v) {
        value = v;
    }
    
    public String getValue() {
        return value;
    }
    
    /**
     * 根据字符串获取配置分组枚举
     * @param value 字符串
     * @return 配置分组枚举
     */
    public static ConfigGroup fromString(String value) {
        // The comparison ignores case, so "Gear" gives GEAR. Null, empty or unknown text matches
        // nothing and falls back to BOX rather than failing.
        if (BOX.getValue().equalsIgnoreCase(value)) {
            return BOX;
        }
        else if (GEAR.getValue().equalsIgnoreCase(value)) {
            return GEAR;
        }
        else if (TDDL.getValue().equalsIgnoreCase(value)) {
            return TDDL;
        }
        else {
            return BOX;
        }
    }
    
    /**
     * 获取所有配置分组的值
     * @return 配置分组的值的list
     */
    public static List<String> getAllValues() {
        // Values come out in declaration order (box, gear, tddl) in a new list on each call.
        List<String> list = new ArrayList<String>();
        for (ConfigGroup cg : ConfigGroup.values()) {
            list.add(cg.getValue());
        }
        return list;
    }
}
