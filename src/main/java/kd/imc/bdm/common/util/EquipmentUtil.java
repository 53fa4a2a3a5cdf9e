/*
 * Picks tax devices from bdm_tax_equipment for an organization, using the comma-separated id list
 * in its devlist_tag. getDevIds parses the list, and enabledDevices loads the ids that pass
 * EquipmentHelper's enable filter, kept in list order. The default and random pickers then choose
 * from that list. getEquipmentDynamicObjectByDevNo instead looks a device up by device number and
 * tax number.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 组织的税控设备（bdm_tax_equipment）选取
 */
public class EquipmentUtil {

    private static final String ENTITY = "bdm_tax_equipment";

    /** 组织的默认设备：组织 defaultdev 指定且启用的设备，否则 devlist_tag 中第一个启用的设备；没有时为 null */
    public static DynamicObject getDefaultDev(Long orgId) {
        // A null orgId returns null without a query.
        DynamicObject org = orgId == null ? null : BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
        return getDefaultEquipmentByOrgDynamicObject(org);
    }

    public static DynamicObject getDefaultEquipmentByOrgDynamicObject(DynamicObject org) {
        if (org == null) {
            return null;
        }
        List<DynamicObject> devices = enabledDevices(org);
        String defaultDev = org.getString("defaultdev");
        for (DynamicObject device : devices) {
            // defaultdev holds a device number and is compared with equipmentno, not with the ids
            // in devlist_tag.
            if (StringUtils.isNotBlank(defaultDev) && defaultDev.equals(device.getString("equipmentno"))) {
                return device;
            }
        }
        return devices.isEmpty() ? null : devices.get(0);
    }

    /**
     * 组织下随机一个启用的设备：eqType 为 ALL 时任意类型，否则为该设备类型；给了发票种类时设备须支持该种类
     */
    public static DynamicObject getRandomActiveEquipmentByOrgDynamicObject(DynamicObject org, String eqType,
                                                                           String invoiceType) {
        List<DynamicObject> candidates = new ArrayList<>();
        for (DynamicObject device : enabledDevices(org)) {
            // ALL matches any device type regardless of case; any other value must equal
            // equipmenttype exactly.
            if (!"ALL".equalsIgnoreCase(eqType) && !StringUtils.equals(eqType, device.getString("equipmenttype"))) {
                continue;
            }
            String types = device.getString("invoicetypes");
            if (StringUtils.isNotBlank(invoiceType) && StringUtils.isNotBlank(types)
                    && !("," + types + ",").contains("," + invoiceType + ",")) {
                continue;
            }
            candidates.add(device);
        }
        // ThreadLocalRandom gives each candidate an equal chance without sharing a generator
        // across threads.
        return candidates.isEmpty() ? null : candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));
    }

    /** 税号下设备编号对应的设备 */
    public static DynamicObject getEquipmentDynamicObjectByDevNo(String deviceNo, String taxNo) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, "",
                new QFilter("equipmentno", "=", deviceNo).and("epinfo.number", "=", taxNo).toArray());
    }

    private static List<DynamicObject> enabledDevices(DynamicObject org) {
        List<DynamicObject> devices = new ArrayList<>();
        if (org == null) {
            return devices;
        }
        List<Long> ids = getDevIds(org);
        // An empty list skips the query.
        if (ids.isEmpty()) {
            return devices;
        }
        DynamicObject[] loaded = BusinessDataServiceHelper.load(ENTITY, "",
                new QFilter("id", "in", ids).and(EquipmentHelper.getEnableFilter()).toArray());
        // 按组织设备列表的顺序
        Arrays.sort(loaded, Comparator.comparingInt(device -> ids.indexOf(device.getLong("id"))));
        Collections.addAll(devices, loaded);
        return devices;
    }

    /** 组织设备列表（devlist_tag，逗号分隔的设备主键） */
    public static List<Long> getDevIds(DynamicObject org) {
        List<Long> ids = new ArrayList<>();
        String devList = org.getString("devlist_tag");
        if (StringUtils.isNotBlank(devList)) {
            for (String id : devList.split(",")) {
                if (StringUtils.isNotBlank(id)) {
                    // Entries are trimmed and blanks are skipped, so "101, 102,,103" gives 101,
                    // 102 and 103. A non-numeric entry throws NumberFormatException.
                    ids.add(Long.parseLong(id.trim()));
                }
            }
        }
        return ids;
    }
}
