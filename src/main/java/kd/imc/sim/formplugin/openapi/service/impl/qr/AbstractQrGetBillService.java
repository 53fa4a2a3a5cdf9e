/*
 * Decides whether a QR-scanned invoice may be reissued and builds JSON pieces for the QR page, for
 * subclasses that implement the open API endpoints. checkRenewPermission finds the
 * bdm_scaninvoice_setting row for the invoice's tax number and optional QR key. Depending on the
 * renewconfig codes, it then runs isOverLimitDate and isInvoiceUsed, and returns the first error
 * code or null. isInvoiceUsed asks one of two remote channels whether the invoice has been
 * accounted. The JSON helpers only read metadata or the QR record. The only shared state is the
 * logger.
 */
package kd.imc.sim.formplugin.openapi.service.impl.qr;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleRedApplyQueryRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleRedApplyQueryResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.collect.InvoiceStatusQuerySimResponse;
import kd.imc.sim.common.helper.RimLqptQueryHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractQrGetBillService implements OpenApiService {

    private static final Log LOGGER = LogFactory.getLog(AbstractQrGetBillService.class);

    /**
     * checkRenewPermission tests renewconfig with a substring contains, so one value can switch on
     * both checks; for example "0,1" runs the date limit and then the used query.
     */
    protected static final String RENEW_CONFIG_LIMIT_DATE = "0";   // 限制开票日期
    protected static final String RENEW_CONFIG_USED = "1";         // 限制发票是否入账

    /**
     * 判断发票是否允许续开，返回null表示允许，否则返回错误码
     */
    protected String checkRenewPermission(DynamicObject invoice, String invoiceNo, String invoiceType, String qrKey) {
        // Purchase-type invoices are matched through the buyer's tax number and all others through
        // the seller's. The same number is later used to choose the query channel in
        // isInvoiceUsed.
        String taxNo;
        if (InvoiceSpecialType.isPurchaseType(invoiceType)) {
            taxNo = invoice.getString("buyertaxno");
        } else {
            taxNo = invoice.getString("salertaxno");
        }
        QFilter settingFilter = new QFilter("eqinfotaxno", "=", taxNo);
        // A blank qrKey filters by tax number alone, so any setting row for that tax number can
        // match.
        if (StringUtils.isNotBlank(qrKey)) {
            settingFilter = settingFilter.and(new QFilter("number", "=", qrKey));
        }
        DynamicObject setting = QueryServiceHelper.queryOne(
                "bdm_scaninvoice_setting",
                String.join(",", "isallowrenew", "renewconfig", "renewlimitdate", "renewapprove"),
                settingFilter.toArray());
        // With no matching setting, or with renewal switched off, the method returns before any
        // other check runs.
        if (setting == null || !setting.getBoolean("isallowrenew")) {
            return "NOT_ALLOW";
        }
        String renewConfig = setting.getString("renewconfig");

        // 限制开票日期
        if (StringUtils.isNotBlank(renewConfig) && renewConfig.contains(RENEW_CONFIG_LIMIT_DATE)) {
            int limitDays = setting.getInt("renewlimitdate");
            Date issueTime = invoice.getDate("issuetime");
            // An invoice without an issue time skips the date limit and is never rejected by it.
            if (issueTime != null && isOverLimitDate(issueTime, limitDays)) {
                return "OVER_LIMIT_DATE";
            }
        }

        // 限制发票是否入账
        if (StringUtils.isNotBlank(renewConfig) && renewConfig.contains(RENEW_CONFIG_USED)) {
            InvoiceUsedStatus usedStatus = isInvoiceUsed(taxNo, invoiceNo, invoiceType,
                    invoice.getString("invoicecode"), invoice.getDate("issuetime"));
            // A failed query gets its own code, so callers can tell "could not check" apart from
            // "already used" and do not treat a failure as permission.
            if (usedStatus == InvoiceUsedStatus.QUERY_FAILED) {
                return "INVOICE_USED_QUERY_FAILED";
            }
            if (usedStatus == InvoiceUsedStatus.USED) {
                return "INVOICE_USED";
            }
        }

        return null;
    }

    /**
     * 查询续开设置
     */
    protected DynamicObject queryRenewSetting(DynamicObject invoice, String invoiceType, String qrKey) {
        // Uses the same tax-number and QR-key filter as checkRenewPermission but loads every
        // property of the setting, for callers that need more than the four renewal fields.
        String taxNo;
        if (InvoiceSpecialType.isPurchaseType(invoiceType)) {
            taxNo = invoice.getString("buyertaxno");
        } else {
            taxNo = invoice.getString("salertaxno");
        }
        QFilter settingFilter = new QFilter("eqinfotaxno", "=", taxNo);
        if (StringUtils.isNotBlank(qrKey)) {
            settingFilter = settingFilter.and(new QFilter("number", "=", qrKey));
        }
        return QueryServiceHelper.queryOne(
                "bdm_scaninvoice_setting",
                PropertieUtil.getAllPropertiesSplitByComma("bdm_scaninvoice_setting"),
                settingFilter.toArray());
    }

    /**
     * propertyKey is either a header field or "entryKey.fieldKey" for an entry field. The method
     * puts the combo's value and localized-name pairs under returnKey, in the combo's item order.
     * Both casts assume the named properties really are an entry and a combo.
     */
    protected void setComboEnum(JSONObject billJSON, String returnKey, String formId, String propertyKey) {
        MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(formId);
        //取枚举值
        ComboProp property;
        if (!propertyKey.contains(".")) {
            property = (ComboProp) billEntityType.getProperty(propertyKey);
        } else {
            String[] split = propertyKey.split("\\.");
            // 分录字段：分录标识.字段标识
            EntryProp carTypeEntryProp = (EntryProp) billEntityType.getProperty(split[0]);
            DynamicObjectType itemObjectType = carTypeEntryProp.getDynamicCollectionItemPropertyType();
            property = (ComboProp) itemObjectType.getProperty(split[1]);
        }
        List<ValueMapItem> comboItems = property.getComboItems();
        List<Pair<String, String>> cardTypeEnum = new ArrayList<>(comboItems.size());
        for (ValueMapItem comboItem : comboItems) {
            cardTypeEnum.add(Pair.of(comboItem.getValue(), comboItem.getName().getLocaleValue()));
        }
        billJSON.put(returnKey, cardTypeEnum);
    }

    /**
     * 获取二维码对应的页面展示设置
     */
    protected JSONObject getQrViewSetting(DynamicObject qrKeyDO) {
        JSONObject qrJSON = new JSONObject();
        qrJSON.put("phonedisplayflag", qrKeyDO.getString("phonedisplayflag"));
        qrJSON.put("phonerequiredflag", qrKeyDO.getString("phonerequiredflag"));
        qrJSON.put("emaildisplayflag", qrKeyDO.getString("emaildisplayflag"));
        qrJSON.put("emailrequiredflag", qrKeyDO.getString("emailrequiredflag"));
        qrJSON.put("remarkdisplayflag", qrKeyDO.getString("remarkdisplayflag"));
        qrJSON.put("remarktips", qrKeyDO.getString("remarktips"));
        String buyerinfoabled = qrKeyDO.getString("buyerinfoabled");
        qrJSON.put("buyerinfoabled", buyerinfoabled);
        // buyerinfodisabled is "true" only when buyerinfoabled is exactly the string "false"; null
        // or any other value gives "false".
        if ("false".equals(buyerinfoabled)) {
            qrJSON.put("buyerinfodisabled", "true");
        } else {
            qrJSON.put("buyerinfodisabled", "false");
        }
        return qrJSON;
    }

    protected enum InvoiceUsedStatus {
        USED, NOT_USED, QUERY_FAILED
    }

    /**
     * 发票入账状态判断：USED=已入账, NOT_USED=未入账, QUERY_FAILED=查询失败
     */
    protected InvoiceUsedStatus isInvoiceUsed(String taxNo, String invoiceNo, String invoiceType, String invoiceCode, Date issueTime) {
        // Every exception, including a null response or null data, is caught below and reported as
        // QUERY_FAILED rather than propagated.
        try {
            if (EnterpriseHelper.isLqptChannel(taxNo)) {
                RimLqptQueryHelper helper = new RimLqptQueryHelper();
                LqptResponse lqptResponse = helper.invoiceAccountingQuery(issueTime, taxNo, invoiceType, invoiceCode, invoiceNo);
                if (!ErrorType.SUCCESS.getCode().equals(lqptResponse.getErrcode())) {
                    LOGGER.info("查询发票入账状态失败，invoiceNo={}, errcode={}", invoiceNo, lqptResponse.getErrcode());
                    return InvoiceUsedStatus.QUERY_FAILED;
                }
                InvoiceStatusQuerySimResponse lqptData = (InvoiceStatusQuerySimResponse) lqptResponse.getData();
                // The invoice counts as used only when none of the three fields equals its listed
                // code. A single match, such as getRzzt() returning "01", makes it NOT_USED.
                boolean used = !"0".equals(lqptData.getFpyt())
                        && !"01".equals(lqptData.getRzzt())
                        && !"00".equals(lqptData.getXfsyt());
                return used ? InvoiceUsedStatus.USED : InvoiceUsedStatus.NOT_USED;
            } else {
                // The other channel reuses the red-apply pre-query request, filled with the
                // original invoice's code, number, base type and a yyyy-MM-dd issue date (null
                // when issue time is missing).
                String eInvoiceAccount = AllEleAuthHelper.getEleAccount(taxNo, true);
                AllEleRedApplyQueryRequestDTO dto = new AllEleRedApplyQueryRequestDTO();
                dto.setRequest_path(AllEleInterfaceTypeEnum.QUERY_INVOICE_RED_PRE.getRequestPath());
                dto.setAccount(eInvoiceAccount);
                dto.setSalerTaxNo(taxNo);
                dto.setKeyLabel("1");
                dto.setOriginalInvoiceCode(invoiceCode);
                dto.setOriginalInvoiceNo(invoiceNo);
                dto.setOriginalInvoiceType(InvoiceType.getBaseCodeByInvoiceTypeCode(invoiceType));
                dto.setOriginalInvoiceDate(issueTime == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(issueTime));

                AllEleResponseDTO<AllEleRedApplyQueryResponseDTO> response = AllEleServiceHelper.doPost(taxNo, dto,
                        AllEleRedApplyQueryResponseDTO.class);
                if (!response.getSuccess()) {
                    LOGGER.info("查询发票入账状态失败，invoiceNo={}, errcode={}", invoiceNo, response.getErrcode());
                    return InvoiceUsedStatus.QUERY_FAILED;
                }
                AllEleRedApplyQueryResponseDTO data = response.getData();
                // Either "00" or "03" in getCreditingStatus counts as not used, alongside the two
                // "00" checks on the tax-use fields.
                boolean used = !"00".equals(data.getValueAddedTaxUses())
                        && !"00".equals(data.getExciseTaxPurposes())
                        && !"00".equals(data.getCreditingStatus())
                        && !"03".equals(data.getCreditingStatus());
                return used ? InvoiceUsedStatus.USED : InvoiceUsedStatus.NOT_USED;
            }
        } catch (Exception e) {
            LOGGER.error("查询发票入账状态异常，invoiceNo=" + invoiceNo, e);
            return InvoiceUsedStatus.QUERY_FAILED;
        }
    }

    protected boolean isOverLimitDate(Date issueTime, int limitDays) {
        // Elapsed whole days are truncated. For example, 2.9 days since issue gives 2, which is
        // not over a limit of 3, while exactly 3 days is over. A limit of 0 rejects any invoice
        // whose issue time is already past.
        long diffMs = new Date().getTime() - issueTime.getTime();
        long diffDays = diffMs / (1000 * 60 * 60 * 24);
        return diffDays >= limitDays;
    }

    /**
     * 计算续开截止日期
     */
    protected String getDeadlineDate(Date issueTime, int limitDays) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(issueTime);
        // The issue day counts as day one, so a limit of 3 on issue day D gives D+2. This matches
        // isOverLimitDate, which first rejects once three full days have passed, on day D+3.
        cal.add(Calendar.DAY_OF_MONTH, limitDays - 1);
        return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
    }

}
