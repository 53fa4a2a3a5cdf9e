/*
 * Holds a default text with its resource id and system type, and resolves the localized string
 * through ResManager.
 */
package kd.imc.bdm.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举的多语言文本：保存文本、资源标识和所属系统，取值时按当前语言加载
 */
public class MultiLangEnumBridge {

    private final String description;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    /**
     * Nothing is cached here; the lookup runs on every call.
     */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceId, systemType);
    }
}
