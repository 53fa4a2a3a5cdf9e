/*
 * Opens another form as a modal dialog from a form plugin. The short overload passes a null
 * caption to the full one, which builds a FormShowParameter with the form id, caption and custom
 * parameters, and can register a close callback. The dialog is then shown through the plugin's own
 * view.
 */
package kd.imc.bdm.common.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 页面工具：以模态框打开子页面，关闭时回调打开它的插件
 */
public class ViewUtil {

    public static void openDialog(AbstractFormPlugin plugin, Map<String, Object> customParams, String formId,
                                  String actionId) {
        // A null caption falls through to setCaption unchanged, the same as a caller passing no
        // caption.
        openDialog(plugin, null, customParams, formId, actionId);
    }

    /**
     * @param caption      标题，为空时用页面自身标题
     * @param customParams 传给子页面的自定义参数
     * @param actionId     关闭回调标识，为空时不回调
     */
    public static void openDialog(AbstractFormPlugin plugin, String caption, Map<String, Object> customParams,
                                  String formId, String actionId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        param.setCaption(caption);
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        if (actionId != null) {
            // The callback carries this plugin and actionId, which is how the dialog's close gets
            // routed back to the plugin that opened it.
            param.setCloseCallBack(new CloseCallBack(plugin, actionId));
        }
        // The plugin must already be bound to a view, because getView() is called here without a
        // null check.
        plugin.getView().showForm(param);
    }
}
