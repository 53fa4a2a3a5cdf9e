/*
 * Backs the bill center log list. Before a page of rows is packaged for display, it reloads each
 * row's log record and copies two tag fields into the displayed inner_param and outter_param
 * columns. After an operation, the key "push_callback_status" manually resends a result-status
 * callback for the focused log row to the external system, once its operate type and required
 * fields have been checked. The key "push_bill_status" opens the "sim_push_status_condition"
 * dialog. Any other key gets only the base handling.
 */
package kd.imc.sim.formplugin.billcenter;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.billcenter.BillCenterInvoiceLogService;
import kd.imc.sim.billcenter.sys.ExternalSystemDataHandler;

import org.apache.commons.lang3.StringUtils;

/**
 * @description:单据中心日志插件
 */
public class SimBillLogListPlugin extends AbstractListPlugin {

    /**
     * This logger is used only to record the manual callback request.
     */
    private static Log logger = LogFactory.getLog( SimBillLogListPlugin.class);


    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        // Each row triggers its own loadSingle call, so a page of N rows costs N separate loads.
        DynamicObjectCollection pageData = e.getPageData();
        for (DynamicObject data : pageData){
            DynamicObject billLogObject = BillCenterInvoiceLogService.loadSingle(data.getPkValue());
            String innerParamTag = billLogObject.getString("inner_param_tag");
            String outterParamTag = billLogObject.getString("outter_param_tag");
            // The shown columns take their values from the full log record rather than from the
            // list query's own fields.
            data.set("inner_param",innerParamTag);
            data.set("outter_param",outterParamTag);
        }
        // The same collection, changed in place, is handed back to the event.
        e.setPageData(pageData);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Base handling runs before the operate key is dispatched.
        super.afterDoOperation( afterDoOperationEventArgs );
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("push_callback_status".equals( operateKey )) {
            // 单据中心/日志清单管理/推送回调-结果状态
            this.dealPushCallBackStatusToFrontSystem( afterDoOperationEventArgs );
        }else if ("push_bill_status".equals( operateKey )) {
            // 单据中心/日志清单管理/主动获取单据状态
            this.dealOpenPushBillStatusMethod();
        }
    }

    /**
     * DealOpenPushBillStatusMethod 【主动获取票据状态】按钮的处理方法
     */
    private void dealOpenPushBillStatusMethod(){
        ViewUtil.openDialog( this,
                ResManager.loadKDString("获取账单数据","SimBillLogListPlugin_0", "imc-sim-webapi", new Object[0]),
                null,"sim_push_status_condition", null);
    }

    /**
     * 推送回调-结果状态，手工推送回调通知给外部系统
     */
    private void dealPushCallBackStatusToFrontSystem(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // The operation source is cast to Donothing; any other source type fails here with a
        // ClassCastException.
        Donothing donothing = (Donothing) afterDoOperationEventArgs.getSource();
        ListSelectedRow listSelectedRow = donothing.getListFocusRow();
        // 获取-单据中心日志ID
        Long pkId = (Long) listSelectedRow.getPrimaryKeyValue();
        // 获取-单据中心日志实体信息
        DynamicObject dynamicObject = BillCenterInvoiceLogService.loadSingle(pkId);
        if (dynamicObject != null) {
            String systemCode = dynamicObject.getString("system_code");
            String innerParam = dynamicObject.getString("inner_param_tag");
            String billNo = dynamicObject.getString("billno");
            String operateType = dynamicObject.getString("operate_type");
            // Only operate type "1" is rejected. Any other value, including null, passes this
            // check and is sent on as opType.
            if ("1".equals(operateType)) {
                String errorMsg = ResManager.loadKDString("当前选择的记录不属于结果状态回传处理的数据。",
                        "SimBillLogListPlugin_3" ,"imc-sim-webapi", new Object[0]);
                throw new KDBizException(errorMsg);
            }
            // StringUtils.isEmpty rejects null or "", but a whitespace-only value passes and is
            // sent.
            if (StringUtils.isEmpty(systemCode) || StringUtils.isEmpty(innerParam) || StringUtils.isEmpty(billNo)) {
                throw new KDBizException(ResManager.loadKDString("当前选中的日志数据系统编码、订单号、请求参数为空。",
                        "SimBillLogListPlugin_1" , "imc-sim-webapi", new Object[0]));
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("systemCode", systemCode);
            jsonObject.put("innerParam", innerParam);
            jsonObject.put("billNo", billNo);
            jsonObject.put("opType", operateType);
            // The full request is logged before it is handed to the external-system handler.
            logger.info("dealPushCallBackStatusToFrontSystem, 手工推送回调通知的请求参数:{}", SerializationUtils.toJsonString(jsonObject));
            // The call is static and returns nothing that this method checks.
            ExternalSystemDataHandler.dealPushCallBackStatusToFrontSystem(jsonObject);
        } else {
            throw new KDBizException(ResManager.loadKDString("当前选中的日志数据记录不存在。", "SimBillLogListPlugin_2",
                    "imc-sim-webapi", new Object[0]));
        }
    }
}
