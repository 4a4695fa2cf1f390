/*
 * Builds a box's settings from a Properties object. The constructor copies the given entries, and
 * assign reads each key, checks the required ones, parses numbers and comma lists, and falls back
 * to defaults where a value is blank or out of range. A missing box.category or
 * box.enable.protocol.list aborts construction with IllegalArgumentException. After parsing, the
 * box name is written into the copy under box.name, so getProperties exposes the source entries
 * plus the name. The getters return the stored values, and the list getters hand out the live
 * lists.
 */
package cn.talreren.box;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.springframework.util.StringUtils;

/**
 * 宿主基本属性
 **/
public class BoxConfigAttrs {
    /**
     * Dubbo-tcp健康检测开放端口
     */
    private static final int DEFAULT_TCP_HEALTH_CHECK_PROT = 5555;
    /**
     * 等待齿轮停止默认超时时间。
     */
    private static final long DEFAULT_TIMEOUT_WAITING_GEARS_STOPPED = 10 * 1000;
    
    /**
     * 默认缓存文件过期时长（小时）
     */
    private static final int DEFAULT_TEMP_FILES_KEEP_MAX_HOURS = 3 * 24;
    
    /**
     * 默认启用的client列表
     */
    private static final String DEFAULT_ENABLE_CLIENT_LIST = "DUBBO,HTTP,LOCAL";
    /**
     * 宿主名称。
     */
    private static final String KEY_NAME = "box.name";
    /**
     * 宿主分类。
     */
    private static final String KEY_CATEGORY = "box.category";
    /**
     * 宿主默认编码。
     */
    private static final String KEY_DEFAULT_CHARSET = "box.default.charset";
    /**
     * box是否启用监控。
     */
    public static final String KEY_ENABLE_MONITOR = "box.enable.monitor";
    /**
     * 明细上报频率（分钟）
     */
    public static final String KEY_DETAIL_REPORT_DELAY_IN_MINS = "box.detail.report.delay.in.mins";
    /**
     * 宿主所引用的齿轮名称。
     */
    private static final String KEY_GEAR_LIST = "box.gear.list";
    /**
     * 宿主所使用的协议（支持协议：dubbo、http）。
     */
    private static final String KEY_ENABLE_PROTOCOL_LIST = "box.enable.protocol.list";
    /**
     * 宿主启用的client列表。
     */
    private static final String KEY_ENABLE_CLIENT_LIST = "box.enable.client.list";
    /**
     * 宿主是否开启供外部监控的TCP协议检测。
     */
    private static final String KEY_TCP_HEALTH_CHECK_ENABLE = "box.tcp.health.check.enable";
    /**
     * 宿主所开启的供外部监控的TCP端口（提供给Dubbo健康检测等，默认为5555）
     */
    private static final String KEY_TCP_HEALTH_CHECK_PROT = "box.tcp.health.check.port";
    /**
     * 宿主等待自身齿轮全部停止的最大超时时长。
     */
    private static final String KEY_TIMEOUT_WAITING_GEARS_STOPPED = "box.timeout.waiting.gears.stopped";
    
    /**
     * 临时缓存文件最大保存时长（小时）
     */
    private static final String KEY_TEMP_FILES_KEEP_MAX_HOURS = "box.temp.files.keep.max.hours";
    /**
     * 宿主名称。
     */
    private String boxName;
    /**
     * 宿主主目录。
     */
    private String boxHome;
    /**
     * 宿主分类。
     */
    private String boxCategory;
    /**
     * 宿主默认编码。
     */
    private String defaultCharset;
    /**
     * 宿主是否启用监控。（默认：true）
     */
    private boolean enableMonitor = true;
    
    /**
     * 详细信息上报频率（分钟）
     */
    private int detailReportDelayInMins = 30;
    /**
     * 宿主所引用的齿轮名称列表。
     */
    private List<String> gearList = new ArrayList<String>();
    /**
     * 宿主所使用的协议列表。
     */
    private List<String> enableProtocolList = new ArrayList<String>();
    /**
     * 开启的client列表。默认：DUBBO,HTTP,LOCAL
     */
    private List<String> enableClientList = new ArrayList<String>();
    /**
     * 宿主是否开启供外部监控的TCP协议检测。
     */
    private boolean tcpHealthCheckEnable = true;
    /**
     * 宿主所开启的供外部监控的TCP端口（提供给Dubbo健康检测等，默认为5555）
     */
    private int tcpHealthCheckPort;
    /**
     * 宿主等待自身齿轮全部停止的最大超时时长。
     */
    private long timeoutWaitingGearsStopped;
    /**
     * 宿主临时文件缓存最大时长（小时）
     */
    private int tempFilesKeepMaxHours;
    /**
     * Properties文件对象属性。
     */
    private Properties properties;

    /**
     * Returns the internal copy, which holds every supplied entry plus box.name set to the
     * constructor's name; editing it later does not change the fields that were already parsed.
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * Copying first keeps later changes to the caller's Properties out of this object; assign
     * reads the original argument, which holds the same entries at this point. A non-numeric
     * number value throws NumberFormatException and stops construction.
     */
    public BoxConfigAttrs(String boxName, String boxHome, Properties properties) {
        this.boxName = boxName;
        this.boxHome = boxHome;
        this.properties = new Properties();
        this.properties.putAll(properties);

        this.assign(properties);

        // Written after the copy so the constructor's boxName wins over any box.name in the input;
        // Properties rejects null values, so boxName must not be null.
        this.properties.put(KEY_NAME, boxName);
    }

    /**
     * 通过Properties文件对象赋值，并做默认值处理。
     * 
     * @param properties
     */
    private void assign(Properties properties) {
        // hasText rejects null, empty and whitespace-only text, so a category made only of spaces
        // also throws.
        boxCategory = properties.getProperty(KEY_CATEGORY);
        if (!StringUtils.hasText(boxCategory)) {
            throw new IllegalArgumentException(
                    KEY_CATEGORY + " is empty.");
        }
        
        defaultCharset = properties.getProperty(KEY_DEFAULT_CHARSET);
        if (!StringUtils.hasText(defaultCharset)) {
            defaultCharset = "UTF-8";
        }

        String enableMonitorStr = properties.getProperty(KEY_ENABLE_MONITOR,
                Boolean.TRUE.toString());

        // Boolean.valueOf gives true only for "true" in any letter case; a missing key defaults to
        // true, but other text such as "yes" or "1" turns monitoring off.
        enableMonitor = Boolean.valueOf(enableMonitorStr);
        
        
        //明细延时
        
        String detailReportDelayInMinsStr = properties.getProperty(KEY_DETAIL_REPORT_DELAY_IN_MINS);
        if(StringUtils.hasText(detailReportDelayInMinsStr)){
            // Taken as given with no range check; without the key the field keeps its default of
            // 30.
            detailReportDelayInMins = Integer.valueOf(detailReportDelayInMinsStr);
        }
        

        String gearListStr = properties.getProperty(KEY_GEAR_LIST);
        if (StringUtils.hasText(gearListStr)) {
            // The set drops repeated names, then each entry is trimmed and skipped when blank, so
            // "a, ,b" yields [a, b].
            Set<String> gearSet = StringUtils.commaDelimitedListToSet(gearListStr);
            for (String gear : gearSet) {
                gear = gear.trim();
                if (StringUtils.hasText(gear)) {
                    gearList.add(gear);
                }
            }
        } 
        
        String enableProtocolListStr = properties.getProperty(KEY_ENABLE_PROTOCOL_LIST);
        if (!StringUtils.hasText(enableProtocolListStr)) {
            throw new IllegalArgumentException(
                    KEY_ENABLE_PROTOCOL_LIST + " is empty.");
        }
        // Uppercasing and stripping all whitespace before splitting turns " dubbo , http" into
        // [DUBBO, HTTP], with repeats removed.
        enableProtocolList = new ArrayList<String>(
                StringUtils.commaDelimitedListToSet(StringUtils.trimAllWhitespace(enableProtocolListStr.toUpperCase())));
        
        //启用客户端列表
        String enableClientListStr = properties.getProperty(KEY_ENABLE_CLIENT_LIST);
        if (!StringUtils.hasText(enableClientListStr)) {
            // When unset, the default DUBBO,HTTP,LOCAL goes through the same uppercase, strip and
            // split steps as the protocol list.
            enableClientListStr = DEFAULT_ENABLE_CLIENT_LIST;
        }
        enableClientList = new ArrayList<String>(
                StringUtils.commaDelimitedListToSet(StringUtils.trimAllWhitespace(enableClientListStr.toUpperCase())));
        
        //健康检测端口（默认5555）
        this.tcpHealthCheckPort = DEFAULT_TCP_HEALTH_CHECK_PROT;
        String portStr = properties.getProperty(KEY_TCP_HEALTH_CHECK_PROT);
        if(StringUtils.hasText(portStr)){
            int port = Integer.valueOf(portStr);
            // Only ports 1 to 65535 replace the default; 0, negatives or 70000 leave 5555.
            if(port > 0 && port <= 65535){
                this.tcpHealthCheckPort = port;
            }
        }

        String tcpHealthCheckEnableStr = properties.getProperty(KEY_TCP_HEALTH_CHECK_ENABLE,
                Boolean.TRUE.toString());
        // Same parsing as enableMonitor: absent means true, any text other than "true" in some
        // case means false.
        this.tcpHealthCheckEnable = Boolean.valueOf(tcpHealthCheckEnableStr);

        //超时等待参数（默认10秒）
        this.timeoutWaitingGearsStopped = DEFAULT_TIMEOUT_WAITING_GEARS_STOPPED;
        String timeoutWaitingGearsStoppedStr = properties.getProperty(KEY_TIMEOUT_WAITING_GEARS_STOPPED);
        if(StringUtils.hasText(timeoutWaitingGearsStoppedStr)){
            long timeout = Long.valueOf(timeoutWaitingGearsStoppedStr);
            // Zero or negative values keep the default of 10000.
            if(timeout > 0L){
                this.timeoutWaitingGearsStopped = timeout;
            }
        }
        
        //临时文件最大时长（默认3天）
        this.tempFilesKeepMaxHours = DEFAULT_TEMP_FILES_KEEP_MAX_HOURS;
        String tempFilesKeepMaxHoursStr = properties.getProperty(KEY_TEMP_FILES_KEEP_MAX_HOURS);
        if(StringUtils.hasText(tempFilesKeepMaxHoursStr)){
            int tempFilesKeepMaxHours = Integer.valueOf(tempFilesKeepMaxHoursStr);
            // Only values from 1 to 71 replace the default; 72 or more, like 0 or less, leave 72
            // hours. For example 48 is kept, while 100 ends up as 72.
            if(tempFilesKeepMaxHours > 0L && tempFilesKeepMaxHours < DEFAULT_TEMP_FILES_KEEP_MAX_HOURS){
                this.tempFilesKeepMaxHours = tempFilesKeepMaxHours;
            }
        }
    }

    @Override
    public String toString() {
        // Includes the whole properties copy, so the text can be long.
        return "BoxConfigAttrs [boxName=" + boxName + ", boxHome=" + boxHome
                + ", boxCategory=" + boxCategory + ", defaultCharset=" + defaultCharset
                + ", enableMonitor=" + enableMonitor + ", detailReportDelayInMins="
                + detailReportDelayInMins + ", gearList=" + gearList + ", enableProtocolList="
                + enableProtocolList + ", enableClientList=" + enableClientList
                + ", tcpHealthCheckEnable=" + tcpHealthCheckEnable + ", tcpHealthCheckPort="
                + tcpHealthCheckPort + ", timeoutWaitingGearsStopped=" + timeoutWaitingGearsStopped
                + ", tempFilesKeepMaxHours=" + tempFilesKeepMaxHours + ", properties="
                + properties + "]";
    }




    public String getBoxName() {
        return boxName;
    }

    public String getBoxHome() {
        return boxHome;
    }


    public String getBoxCategory() {
        return boxCategory;
    }

    public String getDefaultCharset() {
        return defaultCharset;
    }

    public boolean isEnableMonitor() {
        return enableMonitor;
    }

    /**
     * The live list is returned, so a caller that adds to it changes this configuration directly.
     */
    public List<String> getGearList() {
        return gearList;
    }

    /**
     * Replaces the parsed list wholesale; the Properties copy still holds the original
     * box.gear.list text.
     */
    public void setGearList(List<String> gearList) {
        this.gearList = gearList;
    }

    public List<String> getEnableProtocolList() {
        return enableProtocolList;
    }

    public List<String> getEnableClientList() {
        return enableClientList;
    }

    public boolean isTcpHealthCheckEnable() {
        return tcpHealthCheckEnable;
    }
    
    public int getTcpHealthCheckPort() {
        return tcpHealthCheckPort;
    }

    public long getTimeoutWaitingGearsStopped() {
        return timeoutWaitingGearsStopped;
    }

    public int getTempFilesKeepMaxHours() {
        return tempFilesKeepMaxHours;
    }

    public int getDetailReportDelayInMins() {
        return detailReportDelayInMins;
    }
    
    
}
