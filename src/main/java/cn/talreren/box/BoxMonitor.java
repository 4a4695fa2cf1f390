/*
 * Publishes a box's state to the panel store under one path per box. register writes the basic
 * data, report writes the detail map, and unregister deletes the node. register and report write
 * the same path, so each call replaces what the other wrote.
 */
package cn.talreren.box;

import cn.talreren.common.util.LOJsonUtil;
import cn.talreren.panel.PanelFactory;
import cn.talreren.panel.PanelURL;
import cn.talreren.panel.PanelURLType;

import java.util.Map;

public class BoxMonitor {

    public static final String ZK_NODE_LO_CONSOLE = "lo_console";
    public static final String ZK_NODE_MONITOR_BOX = "box";

    /**
     * 返回该box在监控中心的标识
     *
     * @param boxName
     * @return
     */
    public static String getMonitorPath(String boxName) {

        // getMonitorPath("order") gives "<protocol>://lo_console/box/order", where the protocol
        // comes from PanelURLType.ZOOKEEPER.
        StringBuilder builder = new StringBuilder();

        String protocol = PanelURLType.ZOOKEEPER.getValue();

        builder.append(protocol)
                .append("://")
                .append(ZK_NODE_LO_CONSOLE)
                .append("/")
                .append(ZK_NODE_MONITOR_BOX)
                .append("/")
                .append(boxName);

        return builder.toString();
    }

    /**
     * 将BoxBasic注册至控制台
     *
     * @param boxBase
     * @throws Exception
     */
    public static void register(BoxBase boxBase) throws Exception {
        // Serialized to JSON and stored as the node value.
        Map<String, Object> boxProps = boxBase.innerGetBoxBasic();

        String path = getMonitorPath(boxBase.getName());

        PanelURL url = new PanelURL(path);

        //将boxProps序列化后添加注册到控制台
        PanelFactory.getPanel().set(url, LOJsonUtil.objectToJsonString(boxProps));
    }

    /**
     * 向监控中心更新BoxDetail
     *
     * @param boxBase
     * @throws Exception
     */
    public static void report(BoxBase boxBase) throws Exception {
        //判断参数 boxBase 是否为空
        if (boxBase == null) {
            return;
        }

        // Does nothing for a null box or a null or empty detail map, so the last value written
        // stays in the store.
        String boxName = boxBase.getName();
        Map<String, Object> boxDetail = boxBase.innerGetBoxDetail();

        //判断boxDetail是否为空
        if (boxDetail == null || boxDetail.size() <= 0) {
            return;
        }

        String json = LOJsonUtil.objectToJsonString(boxDetail);

        String path = getMonitorPath(boxName);
        PanelURL url = new PanelURL(path);

        //将boxDetail序列化后更新控制台中
        PanelFactory.getPanel().set(url, json);
    }

    /**
     * 取消注册至控制台
     *
     * @param boxName
     * @throws Exception
     */
    public static void unregister(String boxName) throws Exception {
        String path = getMonitorPath(boxName);
        PanelURL url = new PanelURL(path);

        // Removes the whole node for the box, basic data and detail alike.
        PanelFactory.getPanel().delete(url);
    }

}
