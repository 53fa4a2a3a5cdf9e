/*
 * Maps each open-API interface code to the fully qualified name of the class that serves it. The
 * entries cover invoices, fully digital invoices, application bills, devices, callback setup, QR
 * scanning, red-letter forms and vehicle invoices. A caller resolves an incoming code with
 * getInterfaceByCode and then reads getImpl for the class name. Class names are plain strings, so
 * a renamed or moved implementation is not caught when this enum compiles; the mismatch appears
 * only when the name is used.
 */
package kd.imc.sim.common.constant;

/**
 * 开放接口编码：请求的 interfaceCode 与实现类（OpenApiService）的对应关系，OpenApiPlugin 按编码反射创建实现类。
 * 编码为点分大写（如 "BILL.WITHDRAW"，下划线小写后 "bill_withdraw" 即对应的配置项名）。
 */
public enum OpenApiInterfaceCodeEnum {

    //开票
    INVOICE_OPEN("INVOICE.OPEN", "kd.imc.sim.formplugin.openapi.service.impl.invoice.InvoiceOpenServiceImpl"),
    //作废发票
    INVOICE_CANCEL("INVOICE.CANCEL", "kd.imc.sim.formplugin.openapi.service.impl.invoice.InvoiceCancelServiceImpl"),
    //发票查询
    INVOICE_QUERY("INVOICE.QUERY", "kd.imc.sim.formplugin.openapi.service.impl.invoice.InvoiceQueryServiceImpl"),
    //原蓝票红冲
    QUICK_RED_INVOICE("QUICK.RED.INVOICE", "kd.imc.sim.formplugin.openapi.service.impl.invoice.QuickRedInvoiceServiceImpl"),
    //邮件短信重发
    EMAIL_AND_MSG_RESEND("EMAIL.AND.MSG.RESEND", "kd.imc.sim.formplugin.openapi.service.impl.invoice.EmailAndMsgResendServiceImpl"),
    //发票用途状态查询
    INVOICE_ACCOUNTING_QUERY("INVOICE.ACCOUNTING.QUERY", "kd.imc.sim.formplugin.openapi.service.impl.invoice.InvoiceAccountingQueryServiceImpl"),

    //数电开票
    ALLE_INVOICE_OPEN("ALLE.INVOICE.OPEN", "kd.imc.sim.formplugin.openapi.service.impl.alle.InvoiceOpenAllEServiceImpl"),
    //数电快捷红冲
    ALLE_INVOICE_RED("ALLE.INVOICE.RED", "kd.imc.sim.formplugin.openapi.service.impl.alle.AllEQuickRedInvoiceServiceImpl"),
    //数电发票查询
    ALLE_INVOICE_QUERY("ALLE.INVOICE.QUERY", "kd.imc.sim.formplugin.openapi.service.impl.alle.AllEInvoiceQueryServiceImpl"),
    //数电发票批量查询
    ALLE_INVOICE_BATCH_QUERY("ALLE.INVOICE.BATCH.QUERY", "kd.imc.sim.formplugin.openapi.service.impl.alle.AllEInvoiceBatchQueryServiceImpl"),
    //数电登录检测
    ALLE_LOGIN_CHECK("ALLE.LOGIN.CHECK", "kd.imc.sim.formplugin.openapi.service.impl.alle.AllELoginCheckServiceImpl"),
    //数电授信额度查询
    ALLE_QUERY_CREDIT_QUOTA("ALLE.QUERY.CREDIT.QUOTA", "kd.imc.sim.formplugin.openapi.service.impl.alle.AllEQueryCreditQuotaServiceImpl"),
    //获取跨区域涉税事项
    ALLE_CROSS_REGION_QUERY("ALLE.CROSS.REGION.QUERY", "kd.imc.sim.formplugin.openapi.service.impl.alle.AllECrossRegionQueryServiceImpl"),
    //跨区域涉税事项回传信息查询
    ALLE_CROSS_REGION_DATA_QUERY("ALLE.CROSS.REGION.DATA.QUERY", "kd.imc.sim.formplugin.openapi.service.impl.alle.AllECrossRegionDataQueryServiceImpl"),
    //数电RPA电子税局账号查询
    RPA_CHECK_TAX_ACCOUNT("RPA.CHECK.TAX.ACCOUNT", "kd.imc.sim.formplugin.openapi.service.impl.alle.RpaCheckTaxAccountImpl"),

    //开票申请单推送
    BILL_PUSH("BILL.PUSH", "kd.imc.sim.formplugin.openapi.service.impl.bill.BillPushServiceImpl"),
    //开票申请单推送（新格式）
    BILL_PUSH_NEW("BILL.PUSH.NEW", "kd.imc.sim.formplugin.openapi.service.impl.bill.BillPushNewServiceImpl"),
    //开票申请（服务）
    BILL_CREATE("BILL.CREATE", "kd.imc.sim.formplugin.openapi.service.impl.bill.BillCreateServiceImpl"),
    //单据作废
    BILL_CANCEL("BILL.CANCEL", "kd.imc.sim.formplugin.openapi.service.impl.bill.BillCancelServiceImpl"),
    //账单金额统计
    BILL_CHECK("BILL.CHECK", "kd.imc.sim.formplugin.openapi.service.impl.bill.BillCheckServiceImpl"),
    //发票查询（单据编号）
    BILL_INVOICE_QUERY("BILL.INVOICE.QUERY", "kd.imc.sim.formplugin.openapi.service.impl.bill.BillInvoiceQueryImpl"),
    //发票查询（批次号）
    BILL_INVOICE_NEW_QUERY("BILL.INVOICE.NEW.QUERY", "kd.imc.sim.formplugin.openapi.service.impl.bill.BillInvoiceNewQueryImpl"),
    //负开匹配
    BILL_MATCH("BILL.MATCH", "kd.imc.sim.formplugin.openapi.service.impl.bill.BillMatchServiceImpl"),
    //开票预览
    BILL_PREVIEW("BILL.PREVIEW", "kd.imc.sim.formplugin.openapi.service.impl.bill.BillPreviewServiceImpl"),
    //单据查询
    BILL_QUERY_ONE("BILL.QUERY.ONE", "kd.imc.sim.formplugin.openapi.service.impl.bill.BillQueryOneServiceImpl"),
    //单据驳回查询
    BILL_QUERY_REJECT("BILL.QUERY.REJECT", "kd.imc.sim.formplugin.openapi.service.impl.bill.BillQueryRejectImpl"),
    //单据快速红冲
    BILL_QUICK_RED("BILL.QUICK.RED", "kd.imc.sim.formplugin.openapi.service.impl.bill.BillQuickRedServiceImpl"),
    //新增重开单据
    BILL_REISSUE_CREATE("BILL.REISSUE.CREATE", "kd.imc.sim.formplugin.openapi.service.impl.bill.BillReIssueCreateServiceImpl"),
    //创建红字、作废单据
    BILL_REVERSE_CREATE("BILL.REVERSE.CREATE", "kd.imc.sim.formplugin.openapi.service.impl.bill.BillReverseCreateServiceImpl"),
    //开票申请单回退
    BILL_WITHDRAW("BILL.WITHDRAW", "kd.imc.sim.formplugin.openapi.service.impl.bill.BillWithdrawImpl"),

    //查询税控设备
    FIND_EQUIPMENT("FIND.EQUIPMENT", "kd.imc.sim.formplugin.openapi.service.impl.common.FindEquipmentServiceImpl"),
    //查询设备库存
    INVOICE_STOCK_QUERY("INVOICE.STOCK.QUERY", "kd.imc.sim.formplugin.openapi.service.impl.common.InvoiceStockQueryImpl"),

    //EAS回调服务配置初始化
    EAS_CALLBACK_CONFIG_INIT("EAS.CALLBACK.CONFIG.INIT", "kd.imc.sim.formplugin.openapi.service.impl.eas.EasCallBackConfigInitImpl"),
    //星空回调服务配置初始化
    XK_CALLBACK_CONFIG_INIT("XK.CALLBACK.CONFIG.INIT", "kd.imc.sim.formplugin.openapi.service.impl.xk.XkCallBackConfigInitImpl"),

    //扫码获取开票信息
    QR_GET_BILL("QR.GET.BILL", "kd.imc.sim.formplugin.openapi.service.impl.qr.QRGetBillServiceImpl"),
    //扫码获取开票信息列表
    QR_GET_BILL_LIST("QR.GET.BILL.LIST", "kd.imc.sim.formplugin.openapi.service.impl.qr.QRGetBillListServiceImpl"),
    //获取扫码开票链接
    QR_GET_SCAN_URL("QR.GET.SCAN.URL", "kd.imc.sim.formplugin.openapi.service.impl.qr.QRGetScanUrlServiceImpl"),
    //扫码开票
    QR_INVOICE_OPEN("QR.INVOICE.OPEN", "kd.imc.sim.formplugin.openapi.service.impl.qr.QRInvoiceOpenServiceImpl"),
    //扫码保存购方信息
    QR_SAVE_BUYER("QR.SAVE.BUYER", "kd.imc.sim.formplugin.openapi.service.impl.qr.QRSaveBuyerServiceImpl"),
    //扫码换开发票
    QR_RENEW_INVOICE("QR.RENEW.INVOICE", "kd.imc.sim.formplugin.openapi.service.impl.qr.QrRenewInvoiceImpl"),
    //获取发票换开配置
    QR_CHANGE_ISSUE_CONFIG("QR.CHANGE.ISSUE.CONFIG", "kd.imc.sim.formplugin.openapi.service.impl.qr.QrChangeIssueConfigImpl"),
    //扫码消息重发
    IMAC_MSG_RESEND("IMAC.MSG.RESEND", "kd.imc.sim.formplugin.openapi.service.impl.qr.IMacMsgResendServiceImpl"),

    //红字确认单申请
    REDCONFIRMBILL_APPLY("REDCONFIRMBILL.APPLY", "kd.imc.sim.formplugin.openapi.service.impl.redconfirm.RedConfirmBillApplyServiceImpl"),
    //红字确认单确认
    REDCONFIRMBILL_CONFIRM("REDCONFIRMBILL.CONFIRM", "kd.imc.sim.formplugin.openapi.service.impl.redconfirm.RedConfirmBillConfirmServiceImpl"),
    //红字确认单查询
    REDCONFIRMBILL_QUERY("REDCONFIRMBILL.QUERY", "kd.imc.sim.formplugin.openapi.service.impl.redconfirm.RedConfirmBillQueryServiceImpl"),
    //红字确认单撤销
    REDCONFIRMBILL_REVOKE("REDCONFIRMBILL.REVOKE", "kd.imc.sim.formplugin.openapi.service.impl.redconfirm.RedConfirmBillRevokeServiceImpl"),
    //红字信息表下载
    REDINFOBILL_DOWNLOAD("REDINFOBILL.DOWNLOAD", "kd.imc.sim.formplugin.openapi.service.impl.redinfo.RedInfoBillDownloadServiceImpl"),

    //机动车开票
    VEHICLE_INVOICE_OPEN("VEHICLE.INVOICE.OPEN", "kd.imc.sim.formplugin.openapi.service.impl.vehicle.VehicleInvoiceOpenServiceImpl"),
    //机动车发票作废
    VEHICLE_INVOICE_CANCEL("VEHICLE.INVOICE.CANCEL", "kd.imc.sim.formplugin.openapi.service.impl.vehicle.VehicleInvoiceCancelServiceImpl"),
    //机动车发票红冲
    VEHICLE_INVOICE_RED("VEHICLE.INVOICE.RED", "kd.imc.sim.formplugin.openapi.service.impl.vehicle.VehicleInvoiceRedServiceImpl"),
    //机动车发票打印页
    VEHICLE_INVOICE_PRINT_PAGE("VEHICLE.INVOICE.PRINT.PAGE", "kd.imc.sim.formplugin.openapi.service.impl.vehicle.VehicleInvoicePrintPageServiceImpl"),
    //数电机动车合格证信息查询
    VEHICLE_INFO_QUERY("VEHICLE.INFO.QUERY", "kd.imc.sim.formplugin.openapi.service.impl.vehicle.VehicleInfoQueryServiceImpl");

    /**
     * code is the exact interfaceCode text, upper case with dots. Each constant name is its code
     * with dots replaced by underscores, e.g. BILL_PUSH_NEW for BILL.PUSH.NEW.
     */
    private final String code;

    /**
     * impl holds a class name rather than a Class object, so this enum has no compile-time link to
     * the implementations and loads none of them.
     */
    private final String impl;

    /**
     * Both values are fixed per constant when the enum is initialized and are final.
     */
    OpenApiInterfaceCodeEnum(String code, String impl) {
        this.code = code;
        this.impl = impl;
    }

    public String getCode() {
        return code;
    }

    /**
     * Only the class name text is returned; loading and instantiating it is up to the caller.
     */
    public String getImpl() {
        return impl;
    }

    /**
     * 按接口编码查找，未知编码返回 null。
     */
    public static OpenApiInterfaceCodeEnum getInterfaceByCode(String code) {
        // The search is linear over all constants in declaration order. Each code appears once, so
        // the first match is the only one.
        for (OpenApiInterfaceCodeEnum value : values()) {
            // value.code is never null, so a null argument matches nothing and returns null
            // instead of throwing. Matching is on the whole string and case-sensitive, so
            // "BILL.PUSH" never picks BILL_PUSH_NEW and "bill.push" finds nothing.
            if (value.code.equals(code)) {
                return value;
            }
        }
        // Callers check this null before reading getImpl, or they get a NullPointerException.
        return null;
    }
}
