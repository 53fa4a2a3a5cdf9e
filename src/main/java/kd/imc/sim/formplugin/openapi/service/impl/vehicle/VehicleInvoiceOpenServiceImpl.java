/*
 * Handles an open-API request to issue a motor vehicle or used-car invoice. The JSON payload is
 * parsed into a DTO, validated, and matched against a stored record by organisation and bill
 * number. Depending on that match, the request returns the stored invoice, re-issues it, saves a
 * new sim_vatinvoice_vehicles record, or builds and issues one. For a new record the DTO is copied
 * onto the entity and the private fill methods run in a fixed order: seller, buyer, device and tax
 * defaults plus fixed status fields, then used-car issuer and nationality data, then
 * all-electronic vehicle data, each of the last two returning early for other invoice types. Paper
 * vehicle invoices are also checked against an authorised, enabled tax device of the seller before
 * the openinvoice operation and the final issue call.
 */
package kd.imc.sim.formplugin.openapi.service.impl.vehicle;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AddressSplitHelper;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.file.util.Handle;
import kd.imc.sim.common.dto.vehicle.VehicleInvoiceIssueResponseDTO;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.dto.VehicleInvoiceOpenDTO;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.formplugin.vehicle.validator.VehicleInvoiceValidator;
import kd.imc.sim.mq.consumer.service.IssueVehicleInvoiceServiceImpl;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 机动车开票
 */
public class VehicleInvoiceOpenServiceImpl implements OpenApiService {

    /**
     * Shared logger; the full request payload is formatted into a log line only when info level is
     * enabled.
     */
    protected static final Log log = LogFactory.getLog(VehicleInvoiceOpenServiceImpl.class);

    /**
     * Runs the request in a fixed order: parse, field checks, duplicate lookup, invoice type and
     * copy type rules, account resolution, then building and submitting a new record, and finally
     * issuing. Validation failures return a fail response carrying an ApiErrCodeEnum code. A
     * MsgException thrown while building the record becomes a fail response. A bill number that
     * already has an invoice code and number is answered with the stored invoice, so a repeated
     * request does not issue twice.
     */
    @Override
    public ApiResult processer(RequestVo requestVo) {
        String data = requestVo.getData();
        // 解析报文
        VehicleInvoiceOpenDTO vehicleInvoice = JSONObject.parseObject(data, VehicleInvoiceOpenDTO.class);
        // Rejects a payload that parses to no object before any field is read.
        if (null == vehicleInvoice) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "InvoiceOpenAllEServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        // The calling system's code is stored as the invoice's system source; its length is
        // limited to 20 further down.
        vehicleInvoice.setSystemSource(requestVo.getBusinessSystemCode());
        if (log.isInfoEnabled()) {
            log.info(String.format("业务系统[%s]调用机动车开票传入参数[%s]", requestVo.getBusinessSystemCode(), data));
        }
        // 检验入参是否为空
        if (StringUtils.isBlank(vehicleInvoice.getSalerTaxNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERTAXPAYERID.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_SELLERTAXPAYERID.getMsg());
        }

        // 二手车
        if (InvoiceUtils.isUsedCarInvoice(vehicleInvoice.getInvoiceType()) &&
                null == vehicleInvoice.getUsedCarInfo()) {
            // Used-car types must carry the usedCarInfo block, because its seller, property and
            // nation fields are read later without a null check. This check sees the type as sent,
            // before a blank type is defaulted.
            return ResponseVo.fail(ApiErrCodeEnum.ALLE_USEDCAR_NULL.getCode(), ApiErrCodeEnum.ALLE_USEDCAR_NULL.getMsg());
        }
        // SaleInfo supplies the org id for the duplicate lookup, the seller bank, address and
        // phone defaults, the default device, and the device list checked below.
        SaleInfo saleInfo = TaxUtils.getSaleInfoByTaxNo(vehicleInvoice.getSalerTaxNo());

        // The bill number (serial no) must be present and at most 50 characters, since it is the
        // key for the duplicate lookup that follows.
        VehicleInvoiceValidator.checkNullAndCharLength(vehicleInvoice.getSerialNo(), 50,
                ResManager.loadKDString("单据编号", "VehicleDataImportPlugin_0", "imc-sim-formplugin"));

        // 单据编号查重
        DynamicObject invoice = queryInvoiceByBillNo(saleInfo.getOrgId(), vehicleInvoice.getSerialNo());
        // A stored record with both an invoice code and a number is already issued; returning it
        // as success makes retries idempotent. A record found without them skips the build step
        // and is issued again as stored, so the request's other fields are not applied to it.
        if (invoice != null && StringUtils.isNotBlank(invoice.getString("invoicecode"))
                && StringUtils.isNotBlank(invoice.getString("invoiceno"))) {
            return ResponseVo.success(ResManager.loadKDString("开票成功",
                    "VehicleInvoiceOpenServiceImpl_0", "imc-sim-webapi"),
                    SerializationUtils.toJsonString(VehicleInvoiceQueryServiceImpl.vehicleInvoiceObj2Bean(invoice)));
        }

        // Defaulting happens after the duplicate check and before the type check, so a blank type
        // is treated as a paper vehicle invoice.
        if (StringUtils.isBlank(vehicleInvoice.getInvoiceType())) {
            // 默认发票种类为纸质机动车发票
            vehicleInvoice.setInvoiceType(InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode());
        }

        // 只允许机动车、二手车发票种类
        if (!InvoiceUtils.isVehicleInvoice(vehicleInvoice.getInvoiceType())
                && !InvoiceUtils.isUsedCarInvoice(vehicleInvoice.getInvoiceType())) {
            return ResponseVo.fail(ApiErrCodeEnum.ALLE_INVOICE_TYPE_FAIL.getCode(),
                    ApiErrCodeEnum.ALLE_INVOICE_TYPE_FAIL.getMsg());
        }
        // Only the two all-electronic vehicle normal types accept a copy type, and then only blank
        // or "6". Every other type has it cleared, so no copy type is stored for them.
        if (InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode().equals(vehicleInvoice.getInvoiceType())
                || InvoiceType.ALL_E_VEHICLE_NORMAL_ELE.getTypeCode().equals(vehicleInvoice.getInvoiceType())) {
            if (StringUtils.isNotBlank(vehicleInvoice.getInvoiceCopyType())
                    && !"6".equals(vehicleInvoice.getInvoiceCopyType())) {
                return ResponseVo.fail(ApiErrCodeEnum.ALLE_LIANCI_ERROR.getCode(),
                        ApiErrCodeEnum.ALLE_LIANCI_ERROR.getMsg());
            }
        } else {
            vehicleInvoice.setInvoiceCopyType("");
        }
        // String.valueOf turns a null source into the four-character "null", so only a code longer
        // than 20 characters is rejected.
        if (String.valueOf(vehicleInvoice.getSystemSource()).length() > 20) {
            return ResponseVo.fail(ApiErrCodeEnum.ALLE_SYSTEM_SOURCE_ERROR.getCode(),
                    ApiErrCodeEnum.ALLE_SYSTEM_SOURCE_ERROR.getMsg());
        }

        //账号校验
        String account = vehicleInvoice.getAccount();
        // An account sent by the caller must pass checkIssueAccount for the seller tax number; any
        // non-blank message from it is returned as the failure text.
        if (StringUtils.isNotBlank(account)) {
            String taxNo = vehicleInvoice.getSalerTaxNo();
            String msg = AllEleAuthHelper.checkIssueAccount(taxNo, account);
            if (StringUtils.isNotBlank(msg)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), msg);
            }
        } else {
            // When no account is sent, the default account is used. An empty default is allowed
            // when the all_ele_mock_invoice config for this tax number is set, or for paper vehicle
            // invoices, which use a machine number instead of an account.
            account = AllEleAuthHelper.getEleAccount(vehicleInvoice.getSalerTaxNo(), true);
            boolean isVirtual = StringUtils.isNotBlank(ImcConfigUtil.getValue("all_ele_mock_invoice", vehicleInvoice.getSalerTaxNo()));
            boolean needAccount = InvoiceUtils.isAllEVehicleInv(vehicleInvoice.getInvoiceType())
                    || InvoiceUtils.isUsedCarInvoice(vehicleInvoice.getInvoiceType());
            if (StringUtils.isEmpty(account) && !isVirtual && needAccount) {
                return ResponseVo.fail(ApiErrCodeEnum.ALLE_NO_DEFAULT_ACCOUNT.getCode(),
                        ApiErrCodeEnum.ALLE_NO_DEFAULT_ACCOUNT.getMsg());
            }
        }
        // The resolved account is written back so bean2DynamicObject copies it onto a new record.
        // For paper vehicle invoices, fillInInvoiceData later sets the account to null.
        vehicleInvoice.setAccount(account);

        // Only a bill number with no stored record builds a new one; an unissued stored record
        // goes straight to issuing.
        if (invoice == null) {
            invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice_vehicles");
            // 配置为1时以车辆名称覆盖车辆类型
            if ("1".equals(ImcConfigUtil.getValue("sim_vatinvoice_vehicles", "nameOvrrideType"))
                    && StringUtils.isNotBlank(vehicleInvoice.getVehicleName())) {
                vehicleInvoice.setVehicleType(vehicleInvoice.getVehicleName());
            }
            // A blank vehicle name falls back to the vehicle type. With the override config on and
            // a name sent, both fields end up holding the name.
            if (StringUtils.isBlank(vehicleInvoice.getVehicleName())) {
                vehicleInvoice.setVehicleName(vehicleInvoice.getVehicleType());
            }
            // The DTO is copied onto the entity before the fill methods run. They can then read
            // caller values such as buyer name, tax rate and buyer nation, and fillInNullValue
            // fills only the fields the caller left blank.
            DynamicObjectUtil.bean2DynamicObject(vehicleInvoice, invoice);

            if (InvoiceUtils.isUsedCarInvoice(vehicleInvoice.getInvoiceType())) {
                // Used-car fields are copied from the nested block onto the same entity after the
                // main DTO, so same-named fields take the nested values.
                DynamicObjectUtil.bean2DynamicObject(vehicleInvoice.getUsedCarInfo(), invoice);
            }

            // Only MsgException is turned into a fail response here. The KDBizException raised by
            // buildMainData, fillUsedCarIssueInfo and getUsedCarEnterpriseNature is a platform
            // type outside this handler and leaves the method.
            try {
                // 进行邮箱和电话校验
                if (StringUtils.isNotEmpty(vehicleInvoice.getBuyerEmail())) {
                    // Email and phone are validated only when sent.
                    VehicleInvoiceValidator.checkEmail(vehicleInvoice.getBuyerEmail());
                }
                if (StringUtils.isNotEmpty(vehicleInvoice.getRecipientPhone())) {
                    VehicleInvoiceValidator.checkPhone(vehicleInvoice.getRecipientPhone());
                }

                // 填写默认数据
                fillInInvoiceData(invoice, saleInfo);

                // 填写二手车信息
                fillUsedCarIssueInfo(invoice, saleInfo, vehicleInvoice);

                // 填写全电机动车发票数据
                fillAllEVehicleInv(invoice, saleInfo, vehicleInvoice);

                // 全电机动车、二手车发票不需要校验税控设备
                if (!InvoiceUtils.isAllEVehicleInv(invoice.getString("invoicetype"))
                        && !InvoiceUtils.isUsedCarInvoice(invoice.getString("invoicetype"))) {
                    // 校验设备号权限
                    QFilter filter = new QFilter("equipmentno", "=", invoice.getString("jqbh"));
                    filter.and("authstatus", "=", "1");
                    filter.and("epinfo.number", "=", saleInfo.getSaleTaxNo());
                    // The device must match the jqbh set by fillInInvoiceData (the caller's value
                    // or the seller's default device), be authorised (authstatus 1) and belong to
                    // the seller's enterprise; only id and disen are read.
                    DynamicObject taxEquipment = QueryServiceHelper.queryOne("bdm_tax_equipment", "id,disen", filter.toArray());

                    if (taxEquipment == null) {
                        throw new MsgException(ApiErrCodeEnum.FIND_EQINFO_NOTFINDEQ.getCode(), String.format(
                                ResManager.loadKDString("销方税号“%1$s”下不存在设备编号“%2$s”。",
                                        "VehicleInvoiceOpenServiceImpl_1", "imc-sim-webapi"),
                                saleInfo.getSaleTaxNo(), invoice.getString("jqbh")));
                    }
                    // Being found is not enough: the device id must also be in SaleInfo's device
                    // list, otherwise the same not-found error is raised.
                    if (!saleInfo.getDevNoList().contains(taxEquipment.getLong("id"))) {
                        throw new MsgException(ApiErrCodeEnum.FIND_EQINFO_NOTFINDEQ.getCode(), String.format(
                                ResManager.loadKDString("销方税号“%1$s”下不存在设备编号“%2$s”。",
                                        "VehicleInvoiceOpenServiceImpl_1", "imc-sim-webapi"),
                                saleInfo.getSaleTaxNo(), invoice.getString("jqbh")));
                    }

                    // A disen value of "0" marks the device disabled and stops the request.
                    if ("0".equalsIgnoreCase(taxEquipment.getString("disen"))) {
                        throw new MsgException(ApiErrCodeEnum.INVOICE_DEV_DISABLE.getCode(),
                                String.format(ResManager.loadKDString("设备编号“%s”已禁用。",
                                        "VehicleInvoiceOpenServiceImpl_2", "imc-sim-webapi"),
                                        invoice.getString("jqbh")));
                    }
                }

                // An onlySave value of "1" stores the record without the openinvoice operation or
                // issuing; any other value continues to issuing.
                boolean onlySave = "1".equals(vehicleInvoice.getOnlySave());
                if (onlySave) {
                    // Seller name (at most 100) and tax number (at most 20) are checked on the
                    // entity after the fill methods. For used-car invoices these are therefore the
                    // car seller's values taken from usedCarInfo.
                    VehicleInvoiceValidator.checkNullAndCharLength(invoice.getString("salername"), 100,
                            ResManager.loadKDString("销方名称", "VehicleInvoiceValidator_19", "imc-sim-formplugin"));
                    VehicleInvoiceValidator.checkNullAndCharLength(invoice.getString("salertaxno"), 20,
                            ResManager.loadKDString("销方税号", "VehicleInvoiceValidator_20", "imc-sim-formplugin"));

                    // 保存
                    VehicleInvoiceValidator.checkVehicleInvoice(invoice, true);
                    // The save happens only after checkVehicleInvoice has been called with true on
                    // the filled record.
                    ImcSaveServiceHelper.save(invoice);

                    return ResponseVo.success(ResManager.loadKDString("保存成功",
                            "VehicleInvoiceOpenServiceImpl_9", "imc-sim-webapi"), null);
                }
                // 开票提交
                OperationResult operationResult =
                        OperationServiceHelper.executeOperate("openinvoice",
                                "sim_vatinvoice_vehicles", new DynamicObject[]{invoice}, null);
                // A failed openinvoice operation returns its collected error message and stops
                // before issuing.
                if (!operationResult.isSuccess()) {
                    return ResponseVo.fail(
                            ApiErrCodeEnum.VEHICLE_INVOICE_OPEN_PARAM_ERROR.getCode(),
                            OperationConstant.getErrorMsg(operationResult));
                }
            } catch (MsgException e) {
                return ResponseVo.fail(e.getErrorCode(), e.getErrorMsg());
            }
        }

        // 发票开具
        VehicleInvoiceIssueResponseDTO response = IssueVehicleInvoiceServiceImpl.issueAllVehicleInvoice(invoice);
        // The response is applied to the invoice before the result is read, so the object passed
        // to vehicleInvoiceObj2Bean reflects the issue outcome.
        IssueInvoiceService.handleVehicleInvoiceIssueResponse(response, invoice);

        // Only the SUCCESS error code returns the issued invoice data. Any other code still
        // returns a success response, carrying the submit-success code and message instead of
        // invoice data.
        if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            return ResponseVo.success(ResManager.loadKDString("开票成功",
                    "VehicleInvoiceOpenServiceImpl_0", "imc-sim-webapi"),
                    SerializationUtils.toJsonString(VehicleInvoiceQueryServiceImpl.vehicleInvoiceObj2Bean(invoice)));
        }
        return ResponseVo.success(ApiErrCodeEnum.VEHICLE_INVOICE_SUBMIT_SUCCESS.getCode(),
                ApiErrCodeEnum.VEHICLE_INVOICE_SUBMIT_SUCCESS.getMsg());
    }

    /**
     * Looks up the org's record by bill number in two steps. The filtered load names no fields and
     * is used only for its primary key; the record is then reloaded by that key to get the full
     * object. Returns null when nothing matches.
     */
    private DynamicObject queryInvoiceByBillNo(long orgId, String billNo) {
        // 单据编号查重
        DynamicObject invoice = BusinessDataServiceHelper
                .loadSingle("sim_vatinvoice_vehicles", "", new QFilter("orgid", "=", orgId)
                        .and("billno", "=", billNo).toArray());
        if (invoice != null) {
            invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "sim_vatinvoice_vehicles");
        }
        return invoice;
    }

    /**
     * Fills seller, buyer, device and tax fields the caller left blank, derives the pre-tax
     * amount, then sets the fixed fields through buildMainData. It runs before
     * fillUsedCarIssueInfo, which copies the seller fields filled here into the issuer fields.
     */
    private void fillInInvoiceData(DynamicObject invoice, SaleInfo saleInfo) {

        // 设置购方税号
        String buyerName = invoice.getString("buyername");
        if (StringUtils.isNotBlank(buyerName)) {
            DynamicObject buyerObj = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate",
                    String.join(",", "name", "buyertype", "idcode", "taxno"),
                    new QFilter("name", "=", buyerName).toArray());
            // The title strategy record supplies the buyer tax number: its idcode when buyertype
            // is "2", otherwise its taxno. It only fills a blank buyertaxno.
            if (buyerObj != null) {
                String taxNo = "2".equals(buyerObj.getString("buyertype")) ?
                        buyerObj.getString("idcode") : buyerObj.getString("taxno");
                fillInNullValue(invoice, "buyertaxno", taxNo);
            }
        }

        // 设置销方银行和银行账号
        Pair<String, String> bankAndAccPair = AddressSplitHelper.splitBankAndName(saleInfo.getSaleBankAndBankAcc());
        // Seller bank and account come from one combined SaleInfo string split into a pair, and
        // only fill blank fields.
        fillInNullValue(invoice, "salerbankname", bankAndAccPair.getKey());
        fillInNullValue(invoice, "saleraccount", bankAndAccPair.getValue());

        // 设置销方注册地址和电话
        Pair<String, String> addrPhonePair = AddressSplitHelper.splitAddressAndTel(saleInfo.getSaleAddrAndPhone());
        fillInNullValue(invoice, "saleraddress", addrPhonePair.getKey());
        fillInNullValue(invoice, "salerphone", addrPhonePair.getValue());

        // The two branches keep device number and account exclusive. All-electronic vehicle and
        // used-car invoices drop jqbh and keep the account. Paper vehicle invoices get the default
        // device when none was sent and drop the account.
        if (InvoiceUtils.isAllEVehicleInv(invoice.getString("invoicetype"))
                || InvoiceUtils.isUsedCarInvoice(invoice.getString("invoicetype"))) {
            // 全电机动车、二手车发票不存在机器设备编号
            invoice.set("jqbh", null);
        } else {
            // 普通机动车发票使用机器设备编号，不使用账号
            fillInNullValue(invoice, "jqbh", saleInfo.getDefaultDev());
            invoice.set("account", null);
        }

        // 税额校正
        BigDecimal totalAmount = invoice.getBigDecimal("totalamount");
        String taxRateStr = invoice.getString("taxrate");
        // A computed tax is used only when the tax rate parses as a number and the caller sent no
        // total tax or zero; a non-zero total tax that was sent is kept. The pre-tax amount is
        // then the total minus the tax: totalamount 113.00 with totaltax 13.00 gives invoiceamount
        // 100.00.
        if (StringUtils.isNotBlank(taxRateStr) && BigDecimalUtil.isNumber(taxRateStr)) {
            BigDecimal tax = TaxCalcUtil.calTax(totalAmount, BigDecimal.ZERO, taxRateStr, true);
            BigDecimal totalTax = invoice.getBigDecimal("totaltax");
            if (MathUtils.isNullOrZero(totalTax)) {
                invoice.set("totaltax", tax);
            }
        }
        // 合计金额=价税合计-合计税额
        invoice.set("invoiceamount", invoice
                .getBigDecimal("totalamount")
                .subtract(invoice.getBigDecimal("totaltax")));

        // 固定给值
        buildMainData(invoice, saleInfo);
    }

    /**
     * Sets fields the caller cannot control: the org reference, issue type "0", bill source "4",
     * creation time and a unique "vehicle_" order number. It also resets every issue result field,
     * so a record built here starts unissued.
     */
    private void buildMainData(DynamicObject invoice, SaleInfo saleInfo) {
        // The org is a new bos_org object carrying only the id from SaleInfo, used as a reference
        // rather than a loaded record.
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", saleInfo.getOrgId());
        invoice.set("orgid", org);

        invoice.set("issuetype", "0");
        invoice.set("billsource", "4");
        invoice.set("createtime", new Date());
        invoice.set("orderno", "vehicle_" + UUID.next());
        // The invoice type is checked again on the entity; a type outside the vehicle and used-car
        // types raises KDBizException.
        if (StringUtils.isBlank(invoice.getString("invoicetype"))) {
            invoice.set("invoicetype",
                    InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode());
        } else {
            String invoiceType = invoice.getString("invoicetype");
            if (!InvoiceUtils.isVehicleInvoice(invoiceType) && !InvoiceUtils.isUsedCarInvoice(invoiceType)) {
                throw new KDBizException(ResManager.loadKDString("发票种类不合法",
                        "VehicleInvoiceOpenServiceImpl_3", "imc-sim-webapi"));
            }
        }
        // Vehicle invoices get the fixed remark, which replaces any remark that was sent; used-car
        // invoices keep theirs.
        if (InvoiceUtils.isVehicleInvoice(invoice.getString("invoicetype"))) {
            invoice.set("remark", "一车一票");
        }
        // Status, check code and all invoice and original invoice identifiers are cleared for the
        // issue flow to fill, so a freshly built record never passes the duplicate check as
        // already issued.
        invoice.set("issuestatus", IssueStatusEnum.none.getCode());
        invoice.set("checkcode", "");
        invoice.set("invaliddate", null);
        invoice.set("invoicestatus", "");
        invoice.set("issuetime", null);
        invoice.set("invoicecode", "");
        invoice.set("invoiceno", "");

        invoice.set("originalinvoicecode", "");
        invoice.set("originalinvoiceno", "");
        invoice.set("originalissuetime", null);
        // For version "0", a blank buyercardno takes buyertaxno, which fillInInvoiceData may
        // already have filled from the title strategy. The raw value is compared with equals, so
        // only the string "0" matches.
        if ("0".equals(invoice.get("version"))) {
            // 若购买方证件号码为空，则默认给个购方税号
            fillInNullValue(invoice, "buyercardno",
                    invoice.getString("buyertaxno"));
        }
    }

    /**
     * Writes the value only when the current field is blank, so values sent by the caller always
     * take precedence over defaults.
     */
    private void fillInNullValue(DynamicObject invoice, String key, String value) {
        String invoiceValue = invoice.getString(key);
        if (StringUtils.isBlank(invoiceValue)) {
            invoice.set(key, value);
        }
    }

    /**
     * 填二手车的开票方信息
     */
    private void fillUsedCarIssueInfo(DynamicObject invoice, SaleInfo saleInfo,
                                              VehicleInvoiceOpenDTO vehicleInvoice) {
        // Non-used-car invoices are left untouched. For used cars, the org's seller data becomes
        // the issuer data and the seller fields are replaced by the car seller from usedCarInfo.
        if (!InvoiceUtils.isUsedCarInvoice(invoice.getString("invoicetype"))) {
            return;
        }
        // 填写企业性质
        String usedCarEnterpriseNature = getUsedCarEnterpriseNature(saleInfo.getOrgId());
        // Enterprise nature is resolved first. For an org without a used-car qualification,
        // getUsedCarEnterpriseNature throws, so nothing else is filled.
        invoice.set("usedcarenterprisenature", usedCarEnterpriseNature);

        // 设置销方银行和银行账号
        Pair<String, String> bankAndAccPair = AddressSplitHelper.splitBankAndName(saleInfo.getSaleBankAndBankAcc());
        // 设置销方注册地址和电话
        Pair<String, String> addrPhonePair = AddressSplitHelper.splitAddressAndTel(saleInfo.getSaleAddrAndPhone());

        // 填充二手车的开票方信息
        invoice.set("issuename", invoice.getString("salername"));
        invoice.set("issuetaxno", invoice.getString("salertaxno"));
        invoice.set("issueaddress", invoice.getString("saleraddress"));
        invoice.set("issuephone", invoice.getString("salerphone"));
        invoice.set("issuebankname", invoice.getString("salerbankname"));
        invoice.set("issuebankaccount", invoice.getString("saleraccount"));

        // Issuer fields still blank after the copy take the split address, phone, bank and account
        // from SaleInfo.
        fillInNullValue(invoice, "issueaddress", addrPhonePair.getKey());
        fillInNullValue(invoice, "issuephone", addrPhonePair.getValue());
        fillInNullValue(invoice, "issuebankname", bankAndAccPair.getKey());
        fillInNullValue(invoice, "issuebankaccount", bankAndAccPair.getValue());

        // These overwrites must stay after the issuer copy above; moving them earlier would make
        // the issuer fields hold the car seller.
        invoice.set("salername", vehicleInvoice.getUsedCarInfo().getSellerName());
        invoice.set("salertaxno", vehicleInvoice.getUsedCarInfo().getSellerTaxNo());
        invoice.set("saleraddress", vehicleInvoice.getUsedCarInfo().getSellerrAddress());
        invoice.set("salerphone", vehicleInvoice.getUsedCarInfo().getSellerPhone());

        // 开票方式，默认为正向开票
        if (Handle.isEmpty(invoice.getString("issueway"))) {
            // A blank issue way defaults to "0" (forward issuing), which the property rules below
            // depend on.
            invoice.set("issueway", "0");
        }

        String salerProperty = vehicleInvoice.getUsedCarInfo().getSellerProperty();
        String buyerProperty = vehicleInvoice.getUsedCarInfo().getBuyerProperty();
        // Both seller and buyer properties are required before the enterprise-nature rule can be
        // checked.
        if (StringUtils.isEmpty(salerProperty)) {
            throw new KDBizException(ResManager.loadKDString("卖方性质不能为空",
                    "VehicleInvoiceOpenServiceImpl_5", "imc-sim-webapi"));
        }
        if (StringUtils.isEmpty(buyerProperty)) {
            throw new KDBizException(ResManager.loadKDString("买方性质不能为空",
                    "VehicleInvoiceOpenServiceImpl_6", "imc-sim-webapi"));
        }
        // 开具二手车时候，检查上送的性质与企业性质是否一致
        if ("08".equals(usedCarEnterpriseNature)) {
            // 正向开票时卖方只能为企业，反向开票时买方只能为企业
            if ("0".equals(invoice.getString("issueway")) && !"0".equals(salerProperty)) {
                // For nature "08", forward issuing (issueway "0") needs an enterprise seller
                // (property "0"), and reverse issuing ("1") needs an enterprise buyer. Nature "07"
                // has no such rule here.
                throw new KDBizException(ResManager.loadKDString(
                        "企业资质是二手车经销企业时正向开票卖方性质只能为企业",
                        "VehicleInvoiceOpenServiceImpl_7", "imc-sim-webapi"));
            } else if ("1".equals(invoice.getString("issueway")) && !"0".equals(buyerProperty)) {
                throw new KDBizException(ResManager.loadKDString(
                        "企业资质是二手车经销企业时反向开票买方性质只能为企业",
                        "VehicleInvoiceOpenServiceImpl_8", "imc-sim-webapi"));
            }
        }

        // 填充国籍/地区
        DynamicObject[] defaultNations = InvoiceUtils.queryNations("156");

        // 卖方为个人时填写国籍/地区，未上送时默认“156”
        String salerNation = vehicleInvoice.getUsedCarInfo().getSellerNation();
        // Nation is kept only for an individual seller (property "1"). The sent code is looked up,
        // or "156" is used when none is sent, and the first lookup result is stored. Any other
        // property clears the field.
        if ("1".equals(salerProperty)) {
            if (StringUtils.isNotEmpty(salerNation)) {
                DynamicObject[] nations = InvoiceUtils.queryNations(salerNation);
                invoice.set("nation", nations[0]);
            } else {
                invoice.set("nation", defaultNations[0]);
            }
        } else {
            invoice.set("nation", null);
        }
        // 买方为个人时填写国籍/地区，未上送时默认“156”
        if ("1".equals(buyerProperty)) {
            // Buyer nation is read from the entity, where bean2DynamicObject put the caller's
            // code, and replaced by the looked-up nation object. As with the seller, it is kept
            // only for an individual buyer.
            if (StringUtils.isNotEmpty(invoice.getString("buyernation"))) {
                DynamicObject[] nations = InvoiceUtils.queryNations(invoice.getString("buyernation"));
                invoice.set("buyernation", nations[0]);
            } else {
                invoice.set("buyernation", defaultNations[0]);
            }
        } else {
            invoice.set("buyernation", null);
        }

    }

    /**
     * 根据企业组织获取企业的资质
     */
    private String getUsedCarEnterpriseNature(long orgId) {
        // Maps the first enterprise info record's tobaccomark to a used-car nature: "8" gives "08"
        // and "9" gives "07". Any other mark, a missing org or no enterprise info leaves it null
        // and raises KDBizException.
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
        String usedCarEnterpriseNature = null;
        if (null != org) {
            QFilter filter = new QFilter("epinfo", "=",
                    DynamicObjectUtil.getDynamicObjectLongValue(org.get("epinfo")));
            DynamicObject[] epInfos =
                    BusinessDataServiceHelper.load("bdm_enterprise_info",
                            PropertieUtil.getAllPropertiesSplitByComma("bdm_enterprise_info", true),
                            filter.toArray());
            if (epInfos.length > 0) {
                String tobaccomark = epInfos[0].getString("tobaccomark");
                if ("8".equals(tobaccomark)) {
                    usedCarEnterpriseNature = "08";
                }
                if ("9".equals(tobaccomark)) {
                    usedCarEnterpriseNature = "07";
                }
            }
        }
        if (null == usedCarEnterpriseNature ||
                ("07".equals(usedCarEnterpriseNature) && "08".equals(usedCarEnterpriseNature))) {
            throw new KDBizException(ResManager.loadKDString("该企业不支持开二手车发票",
                    "VehicleInvoiceOpenServiceImpl_4", "imc-sim-webapi"));
        }
        return usedCarEnterpriseNature;
    }

    /**
     * 填充全电机动车发票数据
     */
    private void fillAllEVehicleInv(DynamicObject invoice, SaleInfo saleInfo,
                                            VehicleInvoiceOpenDTO vehicleInvoice) {
        // Runs only for all-electronic vehicle invoices. Buyer property defaults to "0", and buyer
        // nation becomes the looked-up object for the sent code or for "156".
        if (!InvoiceUtils.isAllEVehicleInv(invoice.getString("invoicetype"))) {
            return;
        }
        if (StringUtils.isEmpty(invoice.getString("buyerproperty"))){
            invoice.set("buyerproperty", "0");
        }

        String buyerNation = vehicleInvoice.getBuyerNation();
        if (StringUtils.isNotEmpty(buyerNation)) {
            // Unlike the used-car path, buyer nation here comes from the DTO and is set whatever
            // the buyer property is.
            DynamicObject[] nations = InvoiceUtils.queryNations(buyerNation);
            invoice.set("buyernation", nations[0]);
        } else {
            // 填充国籍/地区
            DynamicObject[] defaultNations = InvoiceUtils.queryNations("156");
            invoice.set("buyernation", defaultNations[0]);
        }

        if (StringUtils.isNotEmpty(vehicleInvoice.getMfgImportDate())) {
            // A sent mfgImportDate is parsed as text with the pattern yyyy-MM-dd HH:mm:ss; a blank
            // one leaves the field as copied from the DTO.
            invoice.set("mfgImportDate", DateUtils.stringToDate(vehicleInvoice.getMfgImportDate(),"yyyy-MM-dd HH:mm:ss"));
        }
    }
}
