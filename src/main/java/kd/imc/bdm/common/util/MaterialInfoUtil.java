/*
 * Keeps per-thread lookup maps of materials, by number and by name, and of goods info by material
 * id, so one bill's processing can reuse records loaded in bulk. Callers must call clear when a
 * bill is done, because pooled threads otherwise keep the entries into later work.
 */
package kd.imc.bdm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 当前线程批量加载的物料及其映射的商品信息，按物料编码、物料名称取；单据处理完后须 clear
 */
public class MaterialInfoUtil {

    private static final ThreadLocal<Map<String, DynamicObject>> MATERIALS = ThreadLocal.withInitial(HashMap::new);

    private static final ThreadLocal<Map<Object, DynamicObject>> GOODS = ThreadLocal.withInitial(HashMap::new);

    /** 登记物料（按编码和名称） */
    public static void putMaterial(DynamicObject material) {
        // The "number:" and "name:" prefixes keep a number from colliding with another material's
        // equal name. Registering the same number or name again overwrites the earlier entry.
        MATERIALS.get().put("number:" + material.getString("number"), material);
        MATERIALS.get().put("name:" + material.getString("name"), material);
    }

    /** 按编码取物料，编码为空或未找到时按名称取 */
    public static DynamicObject getMaterial(String number, String name) {
        // The number lookup wins. A null number, or a number that is not found, falls through to
        // the name.
        DynamicObject material = number == null ? null : MATERIALS.get().get("number:" + number);
        if (material == null && name != null) {
            material = MATERIALS.get().get("name:" + name);
        }
        return material;
    }

    /** 登记物料映射的商品信息 */
    public static void putGoods(Object materialId, DynamicObject goods) {
        GOODS.get().put(materialId, goods);
    }

    public static DynamicObject getGoods(Object materialId) {
        return GOODS.get().get(materialId);
    }

    public static void clear() {
        // remove rather than clear, so the next get on this thread starts from a fresh map through
        // withInitial.
        MATERIALS.remove();
        GOODS.remove();
    }
}
