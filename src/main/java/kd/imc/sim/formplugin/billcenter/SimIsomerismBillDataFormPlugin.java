/*
 * Handles two actions on the bill form. It blocks the push operation for bills flagged as having a
 * zero invoicable total. It also refills the product name, specification and unit of the ticked
 * detail rows from the goods basic data that matches each row's product code. beforeDoOperation
 * runs before an operation executes, so throwing there cancels the push. afterDoOperation runs
 * after "update_match_goods" and then saves the whole bill and refreshes the view.
 */
package kd.imc.sim.formplugin.billcenter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;

public class SimIsomerismBillDataFormPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(SimIsomerismBillDataFormPlugin.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the "push" operation is checked here; every other operation passes through
        // unchanged.
        FormOperate operate = (FormOperate) args.getSource();
        if ("push".equals(operate.getOperateKey())) {

            //【开票总金额】为0的账单不能推送
            dealCheckPushDataMethod(operate);

        }

    }

    private void dealCheckPushDataMethod(FormOperate operate) {
        // The check reads the data entity currently loaded in the form's model, so it sees unsaved
        // edits too. When no entity is loaded, nothing is checked and the push goes ahead.
        DynamicObject dynamicObject = operate.getView().getModel().getDataEntity();
        if (dynamicObject != null) {
            String billNo = dynamicObject.getString("billno");
            String pushstatus = dynamicObject.getString("pushstatus");
            String invoice_status = dynamicObject.getString("invoice_status");
            // Both values must match together; a bill with only one of these two status values can
            // still be pushed.
            if ("-2".equals(pushstatus) && "-1".equals(invoice_status)) {
                String tipMsg = String.format(ResManager.loadKDString(
                        "此账单编号“%1$s”，对应的账单可开票总金额为0，不能下推。",
                        "SimIsomerismBillData_7", "imc-sim-webapi"), billNo);
                // Throwing a business exception from beforeDoOperation stops the operation and
                // shows the formatted message with the bill number.
                throw new KDBizException(tipMsg);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String opKey = afterDoOperationEventArgs.getOperateKey();
        if ("update_match_goods".equals(opKey)) {
            //【重新匹配商品】
            EntryGrid entryGrid = (EntryGrid) this.getControl("sim_isomerism_item_data");
            // The selected indexes come from the detail grid and are then used directly as
            // positions into the same entry collection read below.
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                getView().showErrorNotification(
                        ResManager.loadKDString("未勾选商品明细体数据，不能够操作更新开票项。",
                                "SimIsomerismBillData_24", "imc-sim-webapi"));
                return;
            }

            // The system code, org code and product code together are the key used to look up the
            // default invoicing item in the basic data.
            DynamicObject billCenterObject = this.getModel().getDataEntity();
            String systemCode = billCenterObject.getString("system_code");
            String orgCode = billCenterObject.getString("org_code");
            logger.info("update_match_goods, systemCode:{}, orgCode:{}", systemCode, orgCode);

            BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();

            DynamicObjectCollection itemObjectCollection = this.getModel().getEntryEntity("sim_isomerism_item_data");
            int count = 0;
            for (int selectRow : selectRows) {
                DynamicObject itemObject = itemObjectCollection.get(selectRow);
                String productCode = itemObject.getString("product_code");
                //查询基础资料的商品默认开票项对象。
                DynamicObject bdmGoodsInfoObject = billCenterInvoiceCommonService.getBdmGoodsInfoObject(systemCode, orgCode, productCode);
                // The first product code with no match aborts the whole action. Rows already
                // changed earlier in this loop stay changed in the model, but the bill is not
                // saved and no success message is shown.
                if (bdmGoodsInfoObject == null) {
                    String errorMsg = String.format(ResManager.loadKDString(
                            "该商品编码“%s”，未匹配到“开票项”，请前往“基础资料”进行配置。",
                            "SimIsomerismBillData_25", "imc-sim-webapi"), productCode);
                    throw new KDBizException(errorMsg);
                }
                // Only the name, specification and unit are copied; other fields on the row keep
                // their values.
                itemObject.set("product_name", bdmGoodsInfoObject.getString("name"));
                itemObject.set("specification", bdmGoodsInfoObject.getString("specifications"));
                itemObject.set("product_unit", bdmGoodsInfoObject.getString("unit"));
                count++;
            }

            if (count > 0) {
                String tipMsg = String.format(ResManager.loadKDString("%s条明细行的信息更新成功。",
                        "SimIsomerismBillData_26", "imc-sim-webapi"), count);
                getView().showSuccessNotification(tipMsg);

                // The whole bill entity is persisted, including the changed detail rows. The
                // refresh that follows reloads the view from the stored data.
                SaveServiceHelper.update(billCenterObject);

                this.getView().invokeOperation("refresh");

            }
        }



    }
}
