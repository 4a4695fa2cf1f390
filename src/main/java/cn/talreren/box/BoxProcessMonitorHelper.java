/*
 * Calls, by reflection, a monitoring bean that a gear may expose in its own Spring context. A gear
 * counts as supporting it only if a bean named monitorServiceImpl exists and its runtime class
 * name equals BEAN_CLASS_FULL_NAME exactly. invokeProcessMonitorService repeats that check, allows
 * only method names on a fixed list, looks up the method by name and parameter type, invokes it,
 * and returns its String result. Failures come back as one of the ERROR_ strings instead of an
 * exception.
 */
package cn.talreren.box;

import cn.talreren.gear.Gear;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

public class BoxProcessMonitorHelper {

    private static final Logger logger = LoggerFactory.getLogger(BoxProcessMonitorHelper.class);

    //Gear监控预留方法相关
    private static final String BEAN_NAME = "monitorServiceImpl";
    /**
     * Compared by exact class name, so a subclass, or any class with a different name, is treated
     * as not supporting monitoring.
     */
    private static final String BEAN_CLASS_FULL_NAME = "cn.talreren.process.engine.impl.MonitorServiceImpl";
    public static final String BEAN_METHOD_STAT = "stat";
    public static final String BEAN_METHOD_PROCESS_LIST = "processList";
    public static final String BEAN_METHOD_FORCEPROCESS = "forceProcess";
    public static final String BEAN_METHOD_SERVICELIST = "serviceList";
    public static final String BEAN_METHOD_FORCESERVICE = "forceService";
    public static final String BEAN_METHOD_TASKLIST = "taskList";
    public static final String BEAN_METHOD_FORCETASK = "forceTask";

    /**
     * The allowed method names. Those also in BEAN_METHODS_WITHOUT_ARGS are looked up and called
     * with no parameters; all the others take a single String.
     */
    public static final List<String> BEAN_METHODS = new ArrayList<String>();
    public static final List<String> BEAN_METHODS_WITHOUT_ARGS = new ArrayList<String>();

    static {
        BEAN_METHODS.add(BEAN_METHOD_STAT);
        BEAN_METHODS.add(BEAN_METHOD_PROCESS_LIST);
        BEAN_METHODS.add(BEAN_METHOD_FORCEPROCESS);
        BEAN_METHODS.add(BEAN_METHOD_SERVICELIST);
        BEAN_METHODS.add(BEAN_METHOD_FORCESERVICE);
        BEAN_METHODS.add(BEAN_METHOD_TASKLIST);
        BEAN_METHODS.add(BEAN_METHOD_FORCETASK);

        BEAN_METHODS_WITHOUT_ARGS.add(BEAN_METHOD_STAT);
    }

    /**
     * Returned as the result string itself, so callers must compare the result against these
     * values.
     */
    public static final String ERROR_GEAR_PROCESS_DISABLE = "Error_Gear_Process_Disable";
    public static final String ERROR_METHOD_NOT_EXISTED = "Error_Method_Not_Existed";
    public static final String ERROR_INVOKE_METHOD_EXCEPTION = "Error_Invoke_Method_Exception";

    /**
     * 该Gear是否支持调用lo-process工具监控
     *
     * @param gearName
     * @return
     */
    public static boolean isGearProcessEnable(String gearName) {
        // A blank gearName skips the lookup and gives false.
        boolean isGearProcessEnable = false;

        Object processMonitorService = null;

        try {
            if (StringUtils.hasText(gearName)) {
                Gear gear = GearRegistry.getGearByName(gearName);
                processMonitorService = gear.getGearSpringContext().getBean(BEAN_NAME);
            }
        } catch (NoSuchBeanDefinitionException e) {
            // A gear without the bean is an expected case, so it is logged only at debug.
            logger.debug("gear not support 'lo-process', gearName: #{}#.", gearName);
        } catch (Exception e) {
            // Any other failure, for example while looking up the gear or its context, is logged
            // at warn and also gives false.
            logger.warn("invoke 'isGearProcessEnable' exception, gearName: #{}#.", gearName, e);
        }

        if (processMonitorService != null) {
            String className = processMonitorService.getClass().getName();
            String processMonitorServiceClassName = BEAN_CLASS_FULL_NAME;
            if (processMonitorServiceClassName.equals(className)) {
                isGearProcessEnable = true;
            }
        }

        return isGearProcessEnable;
    }

    public static String invokeProcessMonitorService(String gearName, String methodName, String params) throws Exception {

        //获取gear的processMonitorService
        Object processMonitorService = null;
        Class<? extends Object> clazz = null;
        try {
            Gear gear = GearRegistry.getGearByName(gearName);

            processMonitorService = gear.getGearSpringContext().getBean(BEAN_NAME);
            if (processMonitorService == null) {
                return BoxProcessMonitorHelper.ERROR_GEAR_PROCESS_DISABLE;
            } else {
                clazz = processMonitorService.getClass();
                if (!BEAN_CLASS_FULL_NAME.equals(clazz.getName())) {
                    return BoxProcessMonitorHelper.ERROR_GEAR_PROCESS_DISABLE;
                }
            }
        } catch (Exception e) {
            // A missing bean, or any failure while getting the gear or the bean, ends here as
            // ERROR_GEAR_PROCESS_DISABLE.
            logger.info("get process '{}' bean exception, gearName: #{}#.", BEAN_NAME, gearName, e);
            return BoxProcessMonitorHelper.ERROR_GEAR_PROCESS_DISABLE;
        }

        // Checked before any reflection, so only listed names can ever be invoked.
        if (!BEAN_METHODS.contains(methodName)) {
            return BoxProcessMonitorHelper.ERROR_METHOD_NOT_EXISTED;
        }

        Method method = null;
        // For example, "stat" is looked up as stat(), while "processList" is looked up as
        // processList(String) and receives params, which may be null.
        if (BEAN_METHODS_WITHOUT_ARGS.contains(methodName)) {
            method = ReflectionUtils.findMethod(clazz, methodName);
        } else {
            method = ReflectionUtils.findMethod(clazz, methodName, String.class);
        }

        // The name is allowed but the bean has no method with the expected signature.
        if (method == null) {
            return BoxProcessMonitorHelper.ERROR_METHOD_NOT_EXISTED;
        }

        Object result = null;
        // Any exception from the call is logged at info and becomes ERROR_INVOKE_METHOD_EXCEPTION.
        try {
            if (BEAN_METHODS_WITHOUT_ARGS.contains(methodName)) {
                result = ReflectionUtils.invokeMethod(method, processMonitorService);
            } else {
                result = ReflectionUtils.invokeMethod(method, processMonitorService, params);
            }
        } catch (Exception e) {
            logger.info("invokeMethod exception. methodName: #{}#, params: #{}#.", methodName, params, e);
            return BoxProcessMonitorHelper.ERROR_INVOKE_METHOD_EXCEPTION;
        }

        // A null result is returned as an empty string.
        if (result == null) {
            result = "";
        }

        // The cast is outside the try, so a non-String result throws ClassCastException to the
        // caller.
        return (String) result;
    }
}
