/*
 * Starts a box named by the box.name and box.home system properties. It takes the box from
 * BoxFactory, records the name and home there, and registers the box as a standard MBean named
 * OBJECT_NAME_PREFIX plus the box name. It then adds a shutdown hook that stops the box and starts
 * it.
 */
package cn.talreren.box;

import cn.talreren.common.CommonConstants;
import cn.talreren.management.BoxMBean;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;
import javax.management.StandardMBean;

/**
 * 启动一个 box：-Dbox.name=&lt;box&gt; -Dbox.home=&lt;box home&gt;。<br>
 * box 以标准 MBean 注册到平台 MBeanServer（cn.talreren:type=Box,name=&lt;box&gt;），JVM 退出时停止。
 */
public class BoxLauncher {

    public static final String OBJECT_NAME_PREFIX = "cn.talreren:type=Box,name=";

    public static void main(String[] args) throws Exception {
        String boxName = System.getProperty(CommonConstants.KEY_BOX_NAME);
        String boxHome = System.getProperty(CommonConstants.KEY_BOX_HOME);
        // Both properties must be present; an empty value passes this check.
        if (boxName == null || boxHome == null) {
            throw new IllegalArgumentException("System properties box.name and box.home are required.");
        }
        final Box box = BoxFactory.getBox();
        BoxFactory.setBoxName(boxName);
        BoxFactory.setBoxHome(boxHome);
        ManagementFactory.getPlatformMBeanServer().registerMBean(new StandardMBean(box, BoxMBean.class),
                new ObjectName(OBJECT_NAME_PREFIX + boxName));
        // The hook is added before startBox, so stopBox still runs if the JVM exits while the box
        // is starting.
        Runtime.getRuntime().addShutdownHook(new Thread(box::stopBox, "lo-box-shutdown"));
        box.startBox();
    }
}
