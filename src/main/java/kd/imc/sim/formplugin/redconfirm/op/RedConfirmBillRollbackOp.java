/*
 * Splits the given bills by upload status: bills in status 0 or 2 are deleted in one batch, and
 * the rest are kept but released and updated in one batch.
 */
package kd.imc.sim.formplugin.redconfirm.op;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 红字确认单回退：开票申请单回退时，未提交到税局（未上传、上传失败）的确认单删除，
 * 已在税局的确认单解除与单据的占用
 */
public class RedConfirmBillRollbackOp {

    public void rollBackRedConfirms(DynamicObject[] redConfirms) {
        List<Object> deleteIds = new ArrayList<>(redConfirms.length);
        List<DynamicObject> released = new ArrayList<>(redConfirms.length);
        for (DynamicObject redConfirm : redConfirms) {
            String uploadStatus = redConfirm.getString("uploadstatus");
            // Statuses 0 and 2 go to deletion; any other status, including a blank one, is
            // released instead.
            if ("0".equals(uploadStatus) || "2".equals(uploadStatus)) {
                deleteIds.add(redConfirm.getPkValue());
            } else {
                redConfirm.set("occupystatus", "0");
                released.add(redConfirm);
            }
        }
        // The guards skip the delete and update calls when a list is empty, for example when every
        // bill has already been uploaded.
        if (!deleteIds.isEmpty()) {
            DeleteServiceHelper.delete("sim_red_confirm_bill", new QFilter("id", "in", deleteIds).toArray());
        }
        if (!released.isEmpty()) {
            ImcSaveServiceHelper.update(released);
        }
    }
}
