/*
 * Exposes management operations on a box of gears through the BoxMBean interface: starting,
 * stopping and restarting the box and its gears, listing systems, gears and services, reading
 * status and detail, toggling access flags, exporting services and invoking them. Most operations
 * first call checkLifecycleAvailable, which throws IllegalStateException unless the box is
 * available. stopGear, restartGear, getBoxStatus, getGearsStatus and the health check methods skip
 * that check themselves, so they still run on a box that is not fully up. Query results come from
 * GearRegistry, LOSMetadataCenter and BoxRuntimeResourceController, are filtered and sorted by
 * private inner helpers, and are returned as JSON strings built by LOJsonUtil. Lifecycle work is
 * delegated to BoxBase, and failures of single-gear and box lifecycle calls are logged rather than
 * thrown.
 */
package cn.talreren.box;

import cn.talreren.common.LifecycleBase;
import cn.talreren.common.SysoutUtil;
import cn.talreren.common.util.LOJsonUtil;
import cn.talreren.common.util.NDC;
import cn.talreren.common.util.RequestIdProvider;
import cn.talreren.exception.LOSExportException;
import cn.talreren.exception.LifecycleException;
import cn.talreren.gear.Gear;
import cn.talreren.management.BoxMBean;
import cn.talreren.service.LOSClientRegisterCenter;
import cn.talreren.service.LOSMetadata;
import cn.talreren.service.LOSMetadataCenter;
import cn.talreren.service.ServiceRequest;
import cn.talreren.service.ServiceResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.helpers.NOPLogger;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * LO box component, managed through {@link BoxMBean}.
 */
public class Box extends BoxBase implements BoxMBean {
    /**
     * {@inheritDoc}
     */
    @Override
    public void startGear(String gearName) {
        getLifecycleLogger().info("startGear start, gearName: #{}#.", gearName);

        // checkLifecycleAvailable
        checkLifecycleAvailable(this);

        // A null or blank name turns the call into a no-op apart from the two log lines. Only the
        // IllegalStateException from the availability check above escapes to the caller.
        if (StringUtils.hasText(gearName)) {
            try {
                // Any exception from innerStartGear is caught and logged, so the management caller
                // sees the call return normally even when the gear failed to start.
                super.innerStartGear(gearName);
            } catch (Exception e) {
                String msg = "startGear exception.";
                getLifecycleLogger().error(msg, e);
            }
        }

        getLifecycleLogger().info("startGear end, gearName: #{}#.", gearName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopGear(String gearName) {
        // There is no availability check here, so a gear can be stopped while the box itself is
        // not available, for example during a failed start.
        getLifecycleLogger().info("stopGear start, gearName: #{}#.", gearName);

        // Not call checkLifecycleAvailable

        if (StringUtils.hasText(gearName)) {
            try {
                // Exceptions are logged and swallowed. innerStopGears relies on this so that one
                // failing gear does not abort the rest of a batch.
                super.innerStopGear(gearName);
            } catch (Exception e) {
                String msg = "stopGear exception.";
                getLifecycleLogger().error(msg, e);
            }
        }

        getLifecycleLogger().info("stopGear end, gearName: #{}#.", gearName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restartGear(String gearName) {
        getLifecycleLogger().info("restartGear start, gearName: #{}#.", gearName);

        // Not call checkLifecycleAvailable

        if (StringUtils.hasText(gearName)) {
            // The stop runs without an availability check but startGear does check. On an
            // unavailable box the gear is therefore stopped and then startGear throws
            // IllegalStateException, leaving the gear stopped. A failure inside the stop is
            // swallowed, so the start is still attempted.
            stopGear(gearName);
            startGear(gearName);
        }

        getLifecycleLogger().info("restartGear end, gearName: #{}#.", gearName);
    }

    @Override
    public void startBox() {
        getLifecycleLogger().info("startBox start.");
        try {
            start();
        } catch (LifecycleException e) {
            String msg = "startBox exception.";
            // A LifecycleException from start is never rethrown. It goes to the lifecycle logger
            // unless that logger is null or the no-op logger, in which case SysoutUtil prints it
            // so the failure is not silently lost.
            if (getLifecycleLogger() != null && !getLifecycleLogger().equals(NOPLogger.NOP_LOGGER)) {
                getLifecycleLogger().error(msg, e);
            } else {
                SysoutUtil.error(msg, e, this.getClass());
            }
        }
        getLifecycleLogger().info("startBox end.");
    }

    @Override
    public void stopBox() {
        getLifecycleLogger().info("stopBox start.");
        try {
            stop();
            // destroy runs only if stop completed without throwing. A LifecycleException from stop
            // skips destroy and goes straight to the catch block.
            destroy();
        } catch (LifecycleException e) {
            String msg = "stopBox exception.";
            if (getLifecycleLogger() != null && !getLifecycleLogger().equals(NOPLogger.NOP_LOGGER)) {
                getLifecycleLogger().error(msg, e);
            } else {
                SysoutUtil.error(msg, e, this.getClass());
            }
        }
        getLifecycleLogger().info("stopBox end.");
    }

    @Override
    public void restartBox() {
        getLifecycleLogger().info("restartBox start.");
        try {
            // The box is stopped and started again with no destroy in between, unlike stopBox. If
            // stop throws, start is not attempted.
            stop();
            start();
        } catch (LifecycleException e) {
            String msg = "restartBox exception.";
            if (getLifecycleLogger() != null && !getLifecycleLogger().equals(NOPLogger.NOP_LOGGER)) {
                getLifecycleLogger().error(msg, e);
            } else {
                SysoutUtil.error(msg, e, this.getClass());
            }
        }
        getLifecycleLogger().info("restartBox end.");
    }

    /**
     * check lifecycle available.
     * 
     * @param lifecycle
     *            LifecycleBase
     * @throws IllegalStateException
     *             Not available.
     */
    private void checkLifecycleAvailable(LifecycleBase lifecycle) throws IllegalStateException {
        // The message carries the component name and the name of its current state, for a box
        // named b1 in state X: "#b1# is not available, state: #X#.".
        if (!LifecycleBase.isAvailable(lifecycle)) {
            String format = "#%s# is not available, state: #%s#.";
            String msg = String.format(format, lifecycle.getName(), lifecycle.getState().name());
            throw new IllegalStateException(msg);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getGearNamesInSystem(String systemName) {
        getLifecycleLogger().info("getGearNamesInSystem start, systemName: #{}#.", systemName);

        // checkLifecycleAvailable
        checkLifecycleAvailable(this);

        // A blank system name yields an empty list rather than an error, which is serialized like
        // any other result.
        List<String> list = innerGetGearNamesInSystem(systemName);
        return LOJsonUtil.objectToJsonString(list);
    }

    /**
     * inner get gear names in system.
     * 
     * @param systemName
     *            system name. If it has no text, no gear names are returned.
     * @return Gear names, order by gear name as ascending.
     */
    private List<String> innerGetGearNamesInSystem(String systemName) {
        List<String> list = new ArrayList<String>();

        if (StringUtils.hasText(systemName)) {
            List<Gear> gears = GearRegistry.getAllGears();
            for (Gear g : gears) {
                // The match is an exact, case-sensitive equals. For example, gears g2 and g1 in
                // sysA and g3 in sysB give [g1, g2] for "sysA" after the sort, and nothing for
                // "SYSA".
                if (systemName.equals(g.getSystemName())) {
                    list.add(g.getName());
                }
            }
        }

        // sort
        Collections.sort(list);

        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getGearNames() {
        getLifecycleLogger().info("getGearNames start.");

        // checkLifecycleAvailable
        checkLifecycleAvailable(this);

        List<String> list = innerGetGearNames();
        return LOJsonUtil.objectToJsonString(list);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getServiceNamesLike(String regex) {
        getLifecycleLogger().info("getServiceNamesLike start, regex: #{}#.", regex);

        // checkLifecycleAvailable
        checkLifecycleAvailable(this);

        List<String> list = innerGetServiceNamesLike(regex);
        return LOJsonUtil.objectToJsonString(list);
    }

    /**
     * Inner get service names like.
     * 
     * @param regex
     *            regular expression
     * @return service names like by regular expression
     */
    private List<String> innerGetServiceNamesLike(String regex) {
        getLifecycleLogger().info("getServiceNamesLike start, regex: #{}#.", regex);

        // checkLifecycleAvailable
        checkLifecycleAvailable(this);

        // The services of every gear from innerGetGearNames are concatenated before filtering, so
        // a service name reported under two gears would appear twice in the result.
        List<String> gearNames = innerGetGearNames();

        List<String> allService = new ArrayList<String>();

        if (!CollectionUtils.isEmpty(gearNames)) {
            for (String gearName : gearNames) {
                List<String> serviceNames = LOSMetadataCenter.getServiceNames(gearName);
                allService.addAll(serviceNames);
            }
        }

        // A blank or null regex keeps every collected name. A malformed one makes Pattern.compile
        // throw PatternSyntaxException out of this method.
        List<String> result = retainStringLike(allService, regex);

        // sort
        Collections.sort(result);

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSystemNames() {
        getLifecycleLogger().info("getSystemNames start.");

        // checkLifecycleAvailable
        checkLifecycleAvailable(this);

        List<String> list = innerGetSystemNames();
        return LOJsonUtil.objectToJsonString(list);
    }

    /**
     * inner get system names.
     * 
     * @return systems names order by system name as ascending.
     */
    private List<String> innerGetSystemNames() {
        List<String> list = new ArrayList<String>();

        // gets system names unique
        Set<String> systemNameSet = new HashSet<String>();

        List<Gear> gears = GearRegistry.getAllGears();
        for (Gear g : gears) {
            // The set removes repeats, so gears in systems sysA, sysB and sysA give one entry per
            // system.
            systemNameSet.add(g.getSystemName());
        }

        // HashSet iteration order is not fixed, which is why the list is sorted before it is
        // returned: the example above always comes back as [sysA, sysB].
        list.addAll(systemNameSet);

        // sort
        Collections.sort(list);

        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getServiceNamesInGear(String gearName, String regex) {
        getLifecycleLogger().info("getServiceNamesInGear start, gearName: #{}#, regex: #{}#.", gearName, regex);

        // checkLifecycleAvailable
        checkLifecycleAvailable(this);

        List<String> list = innerGetServiceNamesInGear(gearName, regex);
        return LOJsonUtil.objectToJsonString(list);
    }

    /**
     * Inner get service names in gear.
     * 
     * @param gearName
     *            gear name
     * @param regex
     *            regular expression
     * @return service names in gear with regular expression
     */
    private List<String> innerGetServiceNamesInGear(String gearName, String regex) {
        List<String> list = new ArrayList<String>();

        if (StringUtils.hasText(gearName)) {
            // For a blank gear name the empty list above is filtered instead. retainStringLike
            // copies matches into a new list, so the caller never receives the list object held by
            // the metadata center.
            list = LOSMetadataCenter.getServiceNames(gearName);
        }

        return retainStringLike(list, regex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getGearNameByService(String serviceName) {
        getLifecycleLogger().info("getGearNameByService start, serviceName: #{}#.", serviceName);

        // checkLifecycleAvailable
        checkLifecycleAvailable(this);

        // A null from the metadata center becomes "", so an unknown service yields an empty string
        // rather than null over the management interface.
        String gearName = LOSMetadataCenter.getGearName(serviceName);
        if (gearName == null) {
            gearName = "";
        }
        return gearName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSystemNameByService(String serviceName) {
        getLifecycleLogger().info("getSystemNameByService start, serviceName: #{}#.", serviceName);

        // checkLifecycleAvailable
        checkLifecycleAvailable(this);

        String systemName = "";

        if (StringUtils.hasText(serviceName)) {
            // This goes through the public getGearNameByService, which logs and rechecks
            // availability a second time. It returns "" rather than null when the service has no
            // gear, and systemName stays "" whenever getGear yields null.
            String gearName = getGearNameByService(serviceName);
            if (gearName != null) {
                Gear gear = getGear(gearName);
                if (gear != null) {
                    systemName = gear.getSystemName();
                }
            }
        }

        return systemName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getServiceNamesInSystem(String systemName, String regex) {
        getLifecycleLogger().info("getServiceNamesInSystem start, systemName: #{}#, regex: #{}#.", systemName, regex);

        // checkLifecycleAvailable
        checkLifecycleAvailable(this);

        List<String> list = innerGetServiceNamesInSystem(systemName, regex);
        return LOJsonUtil.objectToJsonString(list);
    }

    /**
     * Inner get service names in system.
     * 
     * @param systemName
     *            system name
     * @param regex
     *            regular expression
     * @return service names in system with regular expression
     */
    private List<String> innerGetServiceNamesInSystem(String systemName, String regex) {
        List<String> list = new ArrayList<String>();

        if (StringUtils.hasText(systemName)) {
            List<String> gearNames = innerGetGearNamesInSystem(systemName);

            for (String gearName : gearNames) {
                // The null regex keeps each gear's full service list, and a single filter is
                // applied after collection. For example, gears g1 {a, b} and g2 {c} with regex
                // "a|c" give [a, c].
                List<String> serviceNames = innerGetServiceNamesInGear(gearName, null);
                list.addAll(serviceNames);
            }
        }

        return retainStringLike(list, regex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getServiceDetail(String serviceName) {
        getLifecycleLogger().info("getServiceDetail start, serviceName: #{}#.", serviceName);

        // checkLifecycleAvailable
        checkLifecycleAvailable(this);

        Map<String, Object> map = innerGetServiceDetail(serviceName);
        return LOJsonUtil.objectToJsonString(map);
    }

    /**
     * Inner get service detail map.
     * 
     * @param serviceName
     *            service name
     * @return service detail map
     */
    private Map<String, Object> innerGetServiceDetail(String serviceName) {
        Map<String, Object> map = new HashMap<String, Object>();

        // A blank name returns an empty map without consulting the resource controller or the
        // metadata center.
        if (!StringUtils.hasText(serviceName)) {
            return map;
        }

        String key_canBeAccess = "canBeAccess";
        String key_metadata = "metadata";

        // canBeAccess
        boolean serviceCanBeAccess = BoxRuntimeResourceController.isServiceCanBeAccess(serviceName);
        map.put(key_canBeAccess, serviceCanBeAccess);

        // metadata
        LOSMetadata losMetadata = LOSMetadataCenter.getLOSMetadata(serviceName);
        // The metadata is serialized on its own and stored as a String, so the outer JSON carries
        // it as a string value rather than as a nested object. canBeAccess, by contrast, is stored
        // as a Boolean.
        String metadataJsonString = LOJsonUtil.objectToJsonString(losMetadata);
        map.put(key_metadata, metadataJsonString);

        return map;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void markBoxCanBeAccess(String canBeAccess) {
        getLifecycleLogger().info("markBoxCanBeAccess start, canBeAccess: #{}#.", canBeAccess);

        // checkLifecycleAvailable
        checkLifecycleAvailable(this);

        // Boolean.valueOf(String) is true only for "true" in any letter case. "yes", "1", "" and
        // null all mark the box as not accessible, and the same rule applies to the other mark
        // methods below.
        BoxRuntimeResourceController.markBoxCanBeAccess(Boolean.valueOf(canBeAccess));

        getLifecycleLogger().info("markBoxCanBeAccess end, canBeAccess: #{}#.", canBeAccess);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void markGearCanBeAccess(String gearName, String canBeAccess) {
        getLifecycleLogger().info("markGearCanBeAccess start, gearName: #{}#, canBeAccess: #{}#.", gearName,
            canBeAccess);

        // checkLifecycleAvailable
        checkLifecycleAvailable(this);

        // The gear name is passed on as given, without the blank check the query methods use.
        BoxRuntimeResourceController.markGearCanBeAccess(gearName, Boolean.valueOf(canBeAccess));

        getLifecycleLogger().info("markGearCanBeAccess end, gearName: #{}#, canBeAccess: #{}#.", gearName,
            canBeAccess);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void markServiceCanBeAccess(String serviceName, String canBeAccess) {
        getLifecycleLogger().info("markServiceCanBeAccess start, serviceName: #{}#, canBeAccess: #{}#.", serviceName,
            canBeAccess);

        // checkLifecycleAvailable
        checkLifecycleAvailable(this);

        BoxRuntimeResourceController.markServiceCanBeAccess(serviceName, Boolean.valueOf(canBeAccess));

        getLifecycleLogger().info("markServiceCanBeAccess end, serviceName: #{}#, canBeAccess: #{}#.", serviceName,
            canBeAccess);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void markSystemCanBeAccess(String systemName, String canBeAccess) {
        getLifecycleLogger().info("markSystemCanBeAccess start, systemName: #{}#, canBeAccess: #{}#.", systemName,
            canBeAccess);

        // checkLifecycleAvailable
        checkLifecycleAvailable(this);

        BoxRuntimeResourceController.markSystemCanBeAccess(systemName, Boolean.valueOf(canBeAccess));

        getLifecycleLogger().info("markSystemCanBeAccess end, systemName: #{}#, canBeAccess: #{}#.", systemName,
            canBeAccess);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startGears(String gearNames) throws LifecycleException {
        getLifecycleLogger().info("startGears start, gearNames: #{}#.", gearNames);

        // checkLifecycleAvailable
        checkLifecycleAvailable(this);

        if (StringUtils.hasText(gearNames)) {
            // The argument is expected to be a JSON array of names, for example ["g1","g2"], and
            // the gears are started in list order. A blank string is ignored.
            List<String> list = LOJsonUtil.jsonStringToObject(gearNames, List.class);
            innerStartGears(list);
        }

        getLifecycleLogger().info("startGears end, gearNames: #{}#.", gearNames);
    }

    /**
     * Inner start gears.
     * 
     * @param gearNames
     *            gear names list
     * @throws LifecycleException
     *             LifecycleException
     */
    private void innerStartGears(List<String> gearNames) throws LifecycleException {
        // A null or empty list returns at once.
        if (CollectionUtils.isEmpty(gearNames)) {
            return;
        }

        for (String gearName : gearNames) {
            // This calls the base innerStartGear directly rather than startGear. A
            // LifecycleException from one gear therefore propagates, and the gears after it in the
            // list are not started.
            innerStartGear(gearName);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopGears(String gearNames) throws LifecycleException {
        getLifecycleLogger().info("stopGears start, gearNames: #{}#.", gearNames);

        // checkLifecycleAvailable
        checkLifecycleAvailable(this);

        if (StringUtils.hasText(gearNames)) {
            List<String> list = LOJsonUtil.jsonStringToObject(gearNames, List.class);
            innerStopGears(list);
        }

        getLifecycleLogger().info("stopGears end, gearNames: #{}#.", gearNames);
    }

    /**
     * Inner stop gears.
     * 
     * @param gearNames
     *            gear names list
     * @throws LifecycleException
     *             LifecycleException
     */
    private void innerStopGears(List<String> gearNames) throws LifecycleException {
        if (CollectionUtils.isEmpty(gearNames)) {
            return;
        }

        for (String gearName : gearNames) {
            // stopGear catches each gear's failure, so every listed gear gets a stop attempt even
            // if earlier ones fail.
            stopGear(gearName);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restartGears(String gearNames) throws LifecycleException {
        getLifecycleLogger().info("restartGears start, gearNames: #{}#.", gearNames);

        // checkLifecycleAvailable
        checkLifecycleAvailable(this);

        if (StringUtils.hasText(gearNames)) {
            List<String> list = LOJsonUtil.jsonStringToObject(gearNames, List.class);
            innerRestartGears(list);
        }

        getLifecycleLogger().info("restartGears end, gearNames: #{}#.", gearNames);
    }

    /**
     * Inner restart gears.
     * 
     * @param gearNames
     *            gear names list
     * @throws LifecycleException
     *             LifecycleException
     */
    private void innerRestartGears(List<String> gearNames) throws LifecycleException {
        if (CollectionUtils.isEmpty(gearNames)) {
            return;
        }

        for (String gearName : gearNames) {
            // Each restart goes through restartGear, so a failed stop does not prevent the start,
            // and one gear's failure does not stop the loop.
            restartGear(gearName);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getBoxStatus() {
        // There is no availability check, so this reports the box state name in any state,
        // including while it is failed or stopped.
        getLifecycleLogger().info("getBoxStatus start.");

        // Not call checkLifecycleAvailable

        return getState().name();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getBoxDetail() {
        getLifecycleLogger().info("getBoxDetail start.");

        // checkLifecycleAvailable
        checkLifecycleAvailable(this);

        Map<String, Object> map = innerGetBoxDetail();
        return LOJsonUtil.objectToJsonString(map);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getGearStatus(String gearName) {
        getLifecycleLogger().info("getGearStatus start, gearName: #{}#.", gearName);

        // checkLifecycleAvailable
        checkLifecycleAvailable(this);

        return innerGetGearStatus(gearName);
    }

    /**
     * Inner get gear status, without checkLifecycleAvailable.
     * 
     * @param gearName
     *            Gear name
     * @return Gear status, "" if the gear is not existed
     */
    private String innerGetGearStatus(String gearName) {
        // The result is "" both for a blank name and for an unknown gear. Only the unknown-gear
        // case is logged.
        String status = "";

        if (StringUtils.hasText(gearName)) {
            Gear gear = GearRegistry.getGearByName(gearName);
            if (gear != null) {
                status = gear.getStateName();
            } else {
                getLifecycleLogger().info("getGearStatus, gear is not existed, gearName: #{}#.", gearName);
            }
        }

        return status;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getGearDetail(String gearName) {
        getLifecycleLogger().info("getGearDetail start, gearName: #{}#.", gearName);

        // checkLifecycleAvailable
        checkLifecycleAvailable(this);

        Map<String, Object> map = innerGetGearDetail(gearName);
        return LOJsonUtil.objectToJsonString(map);
    }

    /**
     * Inner get gear detail map.
     * 
     * @param gearName
     *            gear name
     * @return gear detail map
     */
    private Map<String, Object> innerGetGearDetail(String gearName) {
        // Keys
        String key_systemName = "systemName";
        String key_gearStatus = "gearStatus";
        String key_canBeAccess = "canBeAccess";
        String key_serviceNames = "serviceNames";
        String key_clientNames = "clientNames";
        String key_processEnable = "processEnable";
        String key_gearStartTime = "gearStartTime";

        Map<String, Object> detail = new HashMap<String, Object>();

        if (StringUtils.hasText(gearName)) {
            Gear gear = GearRegistry.getGearByName(gearName);
            if (gear != null) {
                // An existing gear always gets its state name, even when it is not available.
                detail.put(key_gearStatus, gear.getStateName());

                // The six remaining keys are filled only for an available gear. A stopped gear
                // therefore yields a map holding just gearStatus, and an unknown or blank name
                // yields an empty map.
                if (LifecycleBase.isAvailable(gear)) {
                    // systemName
                    String systemName = gear.getSystemName();
                    detail.put(key_systemName, systemName);

                    // canBeAccess
                    detail.put(key_canBeAccess, BoxRuntimeResourceController.isGearCanBeAccess(gearName));

                    // serviceNames
                    detail.put(key_serviceNames, LOSMetadataCenter.getServiceNames(gearName));

                    // clientNames
                    detail.put(key_clientNames, LOSClientRegisterCenter.getClientNamesByGearName(gearName));

                    // processEnable
                    boolean processEnable = BoxProcessMonitorHelper.isGearProcessEnable(gearName);
                    detail.put(key_processEnable, processEnable);

                    // gearStartTime
                    detail.put(key_gearStartTime, gear.getGearStartTime());
                }
            }
        }

        return detail;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getGearsStatus(String gearNames) {
        getLifecycleLogger().info("getGearsStatus start, gearNames: #{}#.", gearNames);

        // Not call checkLifecycleAvailable

        String s = "";

        // A blank argument returns "" rather than a JSON object. For ["g1","nope"], the result
        // maps g1 to its state name and nope to "". With no availability check, this works while
        // the box is down.
        if (StringUtils.hasText(gearNames)) {
            List<String> list = LOJsonUtil.jsonStringToObject(gearNames, List.class);
            Map<String, String> map = innerGetGearsStatus(list);

            s = LOJsonUtil.objectToJsonString(map);
        }

        return s;
    }

    /**
     * Inner get gears status.
     * 
     * @param gearNames
     *            Gear names list
     * @return Gears status map
     */
    private Map<String, String> innerGetGearsStatus(List<String> gearNames) {
        Map<String, String> map = new HashMap<String, String>();

        if (CollectionUtils.isEmpty(gearNames)) {
            return map;
        } else {
            for (String gearName : gearNames) {
                // Repeated names in the input collapse to one key. Because HashMap is used, key
                // order in the output is not fixed.
                map.put(gearName, innerGetGearStatus(gearName));
            }
            return map;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSystemNameByGear(String gearName) {
        getLifecycleLogger().info("getSystemNameByGear start, gearName: #{}#.", gearName);

        // checkLifecycleAvailable
        checkLifecycleAvailable(this);

        String systemName = "";

        // There is no blank check here; the name goes straight to the registry, and a missing gear
        // leaves the result as "".
        Gear gear = GearRegistry.getGearByName(gearName);
        if (gear != null) {
            systemName = gear.getSystemName();
        }

        return systemName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void exportService(String serviceName) throws LOSExportException {
        getLifecycleLogger().info("exportService start, serviceName: #{}#.", serviceName);

        // checkLifecycleAvailable
        checkLifecycleAvailable(this);

        // A LOSExportException from the base is not caught and reaches the caller, unlike failures
        // from single-gear start and stop.
        super.innerExportService(serviceName);

        getLifecycleLogger().info("exportService end, serviceName: #{}#.", serviceName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unexportService(String serviceName) {
        getLifecycleLogger().info("unexportService start, serviceName: #{}#.", serviceName);

        // checkLifecycleAvailable
        checkLifecycleAvailable(this);

        super.innerUnexportService(serviceName);

        getLifecycleLogger().info("unexportService end, serviceName: #{}#.", serviceName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String invokeService(String serviceName, String jsonParams) {
        getLifecycleLogger().info("invokeService start, serviceName: #{}#, jsonParams: #{}#.", serviceName,
            jsonParams);

        // checkLifecycleAvailable
        checkLifecycleAvailable(this);

        boolean pushed = false;
        try {
            // A request id is pushed only when the NDC is empty, so an invocation that already
            // runs under a request id keeps it. The pushed flag lets the finally block pop only
            // what this call added, keeping the NDC depth balanced even if handleRequest throws.
            if (NDC.getDepth() == 0) {
                String reqId = RequestIdProvider.get();
                NDC.push(reqId);
                pushed = true;
            }
            ServiceRequest request = new ServiceRequest();
            request.setServiceName(serviceName);
            // The JSON parameters are parsed into a map, and invokeByJMX marks the request as
            // coming through this management path for handleRequest.
            Map<?, ?> map = LOJsonUtil.jsonStringToMap(jsonParams);
            request.setParameters(map);
            request.setInvokeByJMX(true);

            // invoke service
            ServiceResponse response = handleRequest(request);

            // The whole ServiceResponse is serialized and returned, so service-level results come
            // back as data rather than as exceptions thrown from here.
            return LOJsonUtil.objectToJsonString(response);
        } finally {
            if (pushed) {
                NDC.pop();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String invokeProcessMonitorService(String gearName, String methodName, String params) throws Exception {
        getLifecycleLogger().info(
            "invokeProcessMonitorService start, gearName: #{}#, methodName: #{}#, params: #{}#.",
            gearName, methodName, params);

        // checkLifecycleAvailable
        checkLifecycleAvailable(this);

        // The helper's result is returned as it stands, and any exception it throws propagates to
        // the caller.
        return BoxProcessMonitorHelper.invokeProcessMonitorService(gearName, methodName, params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startHealthCheckService() {
        getLifecycleLogger().info("startHealthCheckService start.");

        // Neither health check method checks availability; both delegate straight to the base
        // implementation.
        innerStartHealthCheckService();

        getLifecycleLogger().info("startHealthCheckService end.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopHealthCheckService() {
        getLifecycleLogger().info("stopHealthCheckService start.");

        innerStopHealthCheckService();

        getLifecycleLogger().info("stopHealthCheckService end.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void forceStopBox(String passwd, boolean doThreadDump, boolean doHeapDump) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doThreadDump() {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doHeapDump() {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doSystemPropertiesDump() {
        throw new UnsupportedOperationException();
    }

    /**
     * retain string matched by regular expression.
     * 
     * @param inList
     *            String list
     * @param regex
     *            Regular expression.
     * @return matched strings. Order by string ascending.
     */
    private List<String> retainStringLike(List<String> inList, String regex) {
        Pattern pattern = null;
        // A blank or null regex leaves pattern null, and every input string is copied. An invalid
        // regex throws PatternSyntaxException from compile.
        if (StringUtils.hasText(regex)) {
            pattern = Pattern.compile(regex);
        }

        List<String> resultList = new ArrayList<String>();

        if (pattern != null) {
            for (String s : inList) {
                // matches() requires the whole string to match. For example, "query.*" keeps
                // "queryOrder", while "order" does not keep it.
                if (pattern.matcher(s).matches()) {
                    resultList.add(s);
                }
            }
        } else {
            // A new list is filled in both branches, so sorting never reorders the caller's list.
            resultList.addAll(inList);
        }

        // sort
        Collections.sort(resultList);

        // The result uses natural String order, which compares character codes, so "B" sorts
        // before "a".
        return resultList;
    }

}
