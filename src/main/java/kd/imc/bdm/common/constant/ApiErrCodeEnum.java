/*
 * Pairs each open-API error code with a fixed Chinese message and returns both through plain
 * getters. The enum has no lookup by code, so callers pick a constant by name. Messages are plain
 * strings set at class load, not loaded per language. Several entries share identical wording, so
 * only the code tells them apart.
 */
package kd.imc.bdm.common.constant;

/**
 * 开放接口错误码：每个错误码带一条中文提示。编码按字符串比较，成功为 "0000"，通用错误为 "9999"，
 * 其余按业务分段（1xxx 通用校验、2xxx 开票、3xxx 作废/查询/红字、4xxx 单据、5xxx 扫码、6xxx 数电、7xxx 机动车），
 * 各不相同。部分提示带占位符（%s、%1$s），由调用方用 String.format 填充。
 */
public enum ApiErrCodeEnum {

    //成功
    OK("0000", "成功"),

    //通用错误
    ERROR("9999", "系统异常，请稍后重试。"),

    /**
     * 通用校验
     */
    ILLEGAL_PARAM("1001", "请求参数不合法。"),
    NON_SELLER_INFO("1002", "销方纳税人识别号不能为空。"),
    NON_INV_CODE_NUM("1003", "发票代码和发票号码不能为空。"),
    NOT_FIND_INV_BY_SELLER_TAX_NO("1004", "根据销方税号未找到对应数据。"),
    /**
     * As worded, the gap must exceed 0.01. Price 3.33 times quantity 3 is 9.99, so an amount of
     * 10.00 is exactly 0.01 off and stays within the text, while 10.01 would not.
     */
    AMOUNT_OVER_LIMIT("1005", "单价乘以数量与金额的误差超过0.01。"),
    /**
     * The tax tolerance in this text is 0.06, six times the 0.01 used by 1005 and by the
     * discount-line rule in 1007.
     */
    TAX_AMOUNT_OVER_LIMIT("1006", "计算税额与传入税额的误差超过0.06。"),
    TAX_DIS_AMOUNT_OVER_LIMIT("1007", "折扣行计算税额与传入税额的误差超过0.01。"),
    LINE_PROPERTY_ERROR("1008", "行性质错误，被折扣行的下一行必须为折扣行。"),
    OVER_CANRED_AMOUNT("1009", "红冲金额超过发票可红冲金额。"),
    /**
     * Codes 1010 to 1013 fix the sign of totals by issue type: blue totals must not be negative
     * and red totals must not be positive. As worded, a zero total passes either way.
     */
    BLUE_INVOICE_AMOUNT_ERROR("1010", "蓝字发票合计金额不能为负数。"),
    BLUE_INVOICE_TAX_ERROR("1011", "蓝字发票合计税额不能为负数。"),
    RED_INVOICE_AMOUNT_ERROR("1012", "红字发票合计金额不能为正数。"),
    RED_INVOICE_TAX_ERROR("1013", "红字发票合计税额不能为正数。"),
    REDUCTIONTAXTYPE_ERROR("1014", "“减按征税类型”不合法。"),
    /**
     * Both codes apply only when a reduction tax type is filled in: 1014 covers an invalid value,
     * and 1015 covers a valid value with the wrong special business.
     */
    REDUCTIONTAXTYPE_ERROR2("1015", "填写“减按征税类型”时，特定业务只能为不动产经营租赁。"),

    /**
     * 设备、单据查询
     */
    FIND_EQINFO_TAXNO("1101", "纳税人识别号格式不正确。"),
    /**
     * Same text as INVOICE_OPEN_DEVSNOTFOND 2030; the two differ only by code.
     */
    FIND_EQINFO_NOTFINDORG("1102", "未找到组织或组织未绑定设备。"),
    FIND_EQINFO_NOTFINDEQ("1103", "未找到税控设备信息。"),
    FIND_ORDER_TAXNO("1104", "销方纳税人识别号格式不正确。"),
    FIND_ORDER_NO("1105", "单据编号不能为空。"),
    FIND_ORDER_NOORG("1106", "查询结果为空。"),
    FIND_BATCH_NO("1107", "批次号不能为空。"),

    /**
     * 设备库存查询
     */
    INV_STOCK_ILLEGAL_PARAM("1201", "请求参数不合法。"),
    /**
     * Same text as FIND_EQINFO_TAXNO 1101, just as INV_STOCK_ILLEGAL_PARAM repeats the text of
     * ILLEGAL_PARAM 1001.
     */
    INV_STOCK_ILLEGAL_TAX_NO("1202", "纳税人识别号格式不正确。"),
    /**
     * As worded, a terminal number of four characters passes and five fails.
     */
    INV_STOCK_ILLEGAL_TERMINALNO("1203", "终端编号长度不能超过4位。"),
    /**
     * Names four accepted kinds; the roll and vehicle kinds defined in InvoiceType fall outside
     * this list.
     */
    INV_STOCK_ILLEGAL_INVTYPE("1204", "发票种类只支持纸质专票、纸质普票、电子专票、电子普票。"),
    INV_STOCK_NON_EPINFO("1205", "企业信息不存在。"),
    INV_STOCK_NON_DEVICE("1206", "未找到税控设备。"),

    /**
     * 开票
     */
    INVOICE_OPEN_NO_ISNULL("2001", "流水号不能为空且不能超过长度限制。"),
    /**
     * Twenty characters still pass; ALLE_BUYER_TAXNO_LIMIT 6009 carries the same text under a
     * separate code.
     */
    INVOICE_OPEN_BUYERID_CHECK("2002", "购方纳税人识别号长度不能超过20位。"),
    INVOICE_OPEN_ILLEGAL_ORG_CODE("2003", "组织编码不合法。"),
    /**
     * Codes 2004 to 2009 count bytes, not characters, so in a multi-byte encoding Chinese text
     * reaches the limit before its character count does.
     */
    INVOICE_OPEN_SELLERNAME("2004", "销方名称长度不能超过100个字节。"),
    INVOICE_OPEN_BUYERNAMELEN("2005", "购方名称长度不能超过100个字节。"),
    INVOICE_OPEN_SELLERBANK("2006", "销方开户行及账号长度不能超过100个字节。"),
    INVOICE_OPEN_BUYERBANK("2007", "购方开户行及账号长度不能超过100个字节。"),
    INVOICE_OPEN_SELLERADDRESS("2008", "销方地址及电话长度不能超过100个字节。"),
    INVOICE_OPEN_BUYERADDRESS("2009", "购方地址及电话长度不能超过100个字节。"),
    /**
     * CheckPhoneEnum.DEFAULT describes the same rule; the message itself has no mode switch.
     */
    INVOICE_OPEN_EMAIL_OR_PHONE_NEW("2010", "收票人邮箱和手机号不能同时为空。"),
    INVOICE_OPEN_EMAIL("2011", "收票人邮箱格式不正确，最多10个，以英文分号分隔。"),
    INVOICE_OPEN_PHONE("2012", "收票人手机号格式不正确。"),
    INVOICE_OPEN_SELLERTAXPAYERID("2013", "销方纳税人识别号为空或格式不正确。"),
    INVOICE_OPEN_BUYERPROPERTY("2014", "购方类型不合法。"),
    /**
     * The values 0 and 1 are the typeCode values of IssueType.BLUE_INVOICE and
     * IssueType.RED_INVOICE.
     */
    INVOICE_OPEN_INVOICEPROPERTY("2015", "开票类型只能为0（蓝票）或1（红票）。"),
    INVOICE_OPEN_INVOICETYPE("2016", "发票种类不合法。"),
    INVOICE_OPEN_INVOICETYPEBUYER("2017", "购方为个人时不能开具专用发票。"),
    INVOICE_OPEN_REDINFOBILLNO("2018", "红字专用发票的红字信息表编号不能为空。"),
    INVOICE_OPEN_BUYERNAME("2019", "购方名称不能为空。"),
    INVOICE_OPEN_INCLUDETAXFLAG("2020", "含税标志只能为0或1。"),
    INVOICE_OPEN_ONLYONE("2021", "差额征税发票只能有一行明细。"),
    INVOICE_OPEN_DRAWER("2022", "开票人不能为空且不能超过长度限制。"),
    INVOICE_OPEN_PAYEE("2023", "收款人超过长度限制。"),
    INVOICE_OPEN_REVIEWER("2024", "复核人超过长度限制。"),
    /**
     * Code 2025 always asks for the original code and number on red invoices. Code 2026 adds the
     * original kind and date only when the blue invoice cannot be found.
     */
    INVOICE_OPEN_ORIGINALINVOICECODE("2025", "红字发票的原发票代码和原发票号码不能为空。"),
    INVOICE_OPEN_ORIGINALINVOICETYPE("2026", "未找到原蓝票时，原发票种类和原开票日期不能为空。"),
    INVOICE_OPEN_VOLUME_INVOICE("2027", "红字卷票的原发票必须为卷票。"),
    INVOICE_OPEN_EQINFONOTFOND("2028", "销方企业信息不存在。"),
    INVOICE_OPEN_EP_INFO_NAME_ERROR("2029", "销方名称与企业信息中的名称不一致。"),
    INVOICE_OPEN_DEVSNOTFOND("2030", "未找到组织或组织未绑定设备。"),
    INVOICE_OPEN_GOODID("2031", "明细ID超过长度限制。"),
    /**
     * Together with 2033, this puts the negative sign of a red line on the quantity: quantity must
     * not be positive and unit price must not be negative.
     */
    INVOICE_OPEN_LINEPROPERTYRED_QUANTITY("2032", "红字发票明细数量不能为正数。"),
    INVOICE_OPEN_LINEPROPERTYRED_PRICE("2033", "红字发票明细单价不能为负数。"),
    INVOICE_OPEN_GOODCODEANDNAME("2034", "商品编码和商品名称不能同时为空。"),
    /**
     * The name limit is in bytes, while 2036 and 2037 give two specification limits, one in bytes
     * and one in characters.
     */
    INVOICE_OPEN_GOODNAMEISGBK("2035", "商品名称长度不能超过92个字节。"),
    INVOICE_OPEN_SPECIFICATION("2036", "规格型号长度不能超过40个字节。"),
    INVOICE_OPEN_SPECIFICATION1("2037", "规格型号长度不能超过150个字符。"),
    INVOICE_OPEN_GOODUNIT("2038", "单位长度不能超过22个字节。"),
    INVOICE_OPEN_GOODRATE("2039", "税率为空或不合法。"),
    /**
     * With no amount given, quantity and price are what remain to work from, so neither may be
     * empty or 0.
     */
    INVOICE_OPEN_AMOUNT_NUM_PRICE("2040", "金额为空时，数量和单价不能为空或为0。"),
    INVOICE_OPEN_GOODTAXAMOUNT("2041", "税额误差超出允许范围。"),
    /**
     * Codes 2042 to 2044 set line signs: a red line is never a discount line and never positive, a
     * blue ordinary line is never negative, and a discount line is never positive.
     */
    INVOICE_OPEN_LINEPROPERTYRED("2042", "红字发票明细不能为折扣行，金额不能为正数。"),
    INVOICE_OPEN_LINE_ERROR1("2043", "蓝字发票非折扣行金额不能为负数。"),
    INVOICE_OPEN_LINE_ERROR2("2044", "折扣行金额不能为正数。"),
    INVOICE_OPEN_GOODDISRATE("2045", "折扣率格式不正确。"),
    INVOICE_OPEN_GOODCODES("2046", "商品编码和税收分类编码不能同时为空。"),
    INVOICE_OPEN_REVENUECODE("2047", "税收分类编码不存在。"),
    /**
     * Codes 2048 and 2049 are two sides of one rule: policy content is required when the
     * preference flag is on and must be empty when it is off.
     */
    INVOICE_OPEN_PRIVILEGEFLAGY("2048", "享受优惠政策时，优惠政策内容不能为空。"),
    INVOICE_OPEN_PRIVILEGEFLAGN("2049", "不享受优惠政策时，优惠政策内容必须为空。"),
    /**
     * Code 2017 bars special invoices for individual buyers in general; this code names the 数电
     * special kind, InvoiceType.ALL_E_SPECIAL.
     */
    INVOICE_OPEN_BUYERPROPERTY_CHECK("2050", "购方为自然人时不能开具数电专票。"),
    INVOICE_ORDERNO_REPEAT("2051", "流水号已被其他业务系统使用。"),
    INVOICE_DEV_DISABLE("2052", "设备已禁用。"),
    /**
     * 调用方用 contains 在异常信息中查找这段文字，所以不带标点。
     */
    INVOICE_REVOKE_FAIL("2053", "发票撤销失败"),

    /**
     * 作废
     */
    INVOICE_CANCEL_NO_TAXPAYERID("3001", "纳税人识别号不能为空。"),
    INVOICE_CANCEL_NO_INVOICECODE("3002", "发票代码不能为空。"),
    INVOICE_CANCEL_NO_INVOICENUMBER("3003", "发票号码不能为空。"),
    INVOICE_CANCEL_NO_CANCELER("3004", "作废人不能为空。"),
    INVOICE_CANCEL_NO_INVOICE("3005", "发票不存在。"),
    INVOICE_CANCEL_NO_INVOICEDATE("3006", "无法获取发票开具日期。"),
    INVOICE_CANCEL_ERROR_STATUS("3007", "发票状态不允许作废。"),
    INVOICE_CANCEL_INVOICE_EXPIRE("3008", "发票已跨月，不允许作废。"),
    /**
     * These four cancel reasons differ from the RedReasonEnum list, which has sales discount and
     * no "other".
     */
    INVOICE_CANCEL_REASON_ERROR("3009", "作废原因只能为开票有误、服务终止、销货退回或其他。"),

    /**
     * 发票查询
     */
    INVOICE_QUERY_NO_TAXPAYERID("3101", "纳税人识别号不能为空。"),
    /**
     * Quotes the same date pattern as REDINFOBILLDOWNLOAD_ERROR_DATEFORMAT 3205, under a separate
     * code.
     */
    INVOICE_QUERY_ERROR_DATEFORMAT("3102", "日期格式不正确(yyyy-MM-dd)。"),

    /**
     * 红字信息表下载
     */
    REDINFOBILLDOWNLOAD_ERR_TAXPAYERID("3201", "纳税人识别号不合法。"),
    REDINFOBILLDOWNLOAD_NO_DEVICE("3202", "“设备编号”不能为空。"),
    REDINFOBILLDOWNLOAD_NO_INVOICETYPE("3203", "“发票种类”不能为空。"),
    /**
     * As worded, only the paper and electronic special kinds qualify, which are InvoiceType codes
     * 004 and 028.
     */
    REDINFOBILLDOWNLOAD_NO_SUPPORT_INVOICETYPE("3204", "不支持的发票种类，只支持纸质专票和电子专票。"),
    REDINFOBILLDOWNLOAD_ERROR_DATEFORMAT("3205", "“申请日期”格式不正确(yyyy-MM-dd)。"),

    /**
     * 红字确认单
     */
    REDCONFIRMBILL_EMPTY_ERROR("3301", "红字确认单号不能为空。"),
    REDCONFIRMBILL_ENTERIDENTITY_ERROR("3302", "红字确认单录入方错误。"),
    REDCONFIRMBILL_REVOKE_FAIL("3303", "红字确认单处理失败。"),
    //占位符：传入税号、可撤销方税号
    REDCONFIRMBILL_BILL_REVOKE_TAXNO_FAIL("3304", "税号“%1$s”不是红字确认单可撤销方的税号“%2$s”，不允许撤销。"),
    //占位符：红字确认单已有的单据编号
    REDCONFIRMBILL_BILLNO_FAIL("3305", "红字确认单已关联单据编号“%s”，与本次流水号不一致。"),
    //占位符：流水号
    REDCONFIRMBILL_BILLNO_MORE_FAIL("3306", "流水号“%s”对应多张红字确认单，请检查。"),
    //占位符：确认单状态
    REDCONFIRM_ERROR_STATUS("3307", "红字确认单状态为“%s”，不能红冲。"),
    /**
     * The placeholder entries 3304 to 3307 above come back from getMsg unfilled. String.format
     * with too few arguments throws MissingFormatArgumentException. For 3304, format(msg, "A",
     * "B") puts A in %1$s and B in %2$s. This entry and the next carry no placeholder.
     */
    RED_CONFIRM_BILL_WAITING_CONFIRM("3308", "红字确认单等待对方确认。"),
    RED_CONFIRM_BILL_STATUS_CANNOT_CONFIRM("3309", "红字确认单当前状态不允许确认。"),

    /**
     * 单据推送
     */
    BILL_PUSH_NO_DATA("4001", "单据数据未传入。"),
    /**
     * Neither 4002 nor 4004 names a number, so the text fits whatever limit ApiConfig reads
     * through checkDisposeLimit and checkDetailLimit.
     */
    BILL_PUSH_EXCEED_BATCH_LIMIT("4002", "单批次推送超过处理最大值。"),
    BILL_PUSH_NO_ITEM_DATA("4003", "单据明细不能为空。"),
    BILL_PUSH_DETAIL_LIMIT("4004", "单据明细超过处理最大值。"),
    BILL_PUSH_TAXPAYERID_ERROR("4005", "销方纳税人识别号为空或未在平台维护。"),
    BILL_PUSH_ITEM_ERROR("4006", "单据明细数据不合法。"),
    /**
     * Ties two flags: a bill marked for automatic merging must also be marked for automatic
     * issuing.
     */
    BILL_PUSH_IS_AUTO("4007", "自动合并的单据必须标记为自动开票。"),
    BILL_PUSH_REMARK_OVER("4008", "备注超过长度限制。"),
    /**
     * This is a byte limit, counted like those in 2004 to 2009.
     */
    BILL_PUSH_BUYERRPHONE_ERROR_LEN("4009", "收票人手机号长度不能超过80个字节。"),
    BILL_PUSH_BILL_ERROR("4010", "单据数据不合法。"),
    BILL_HANDLER_ING("4011", "单据正在处理中，请稍后重试。"),
    BILL_RISK_CONTROL("4012", "单据触发风险管控。"),
    BILL_RISK_UNLOCK_FAIL("4013", "风险管控解锁失败。"),

    /**
     * 负开匹配
     */
    BILL_MATCH_EMPTY("4101", "匹配数据不能为空。"),
    BILL_MATCH_PULL_FORM_ERROR("4102", "负开匹配数据不合法。"),

    /**
     * 开票预览
     */
    BILL_PREVIEW_CREATEURL_FAIL("4201", "生成开票预览链接失败。"),
    /**
     * Only upper-case Y and N are named; any other value falls outside the text.
     */
    BILL_PREVIEW_NEED_PASSWORD_ENTER_WRONG("4202", "“是否需要密码”只能为Y或N。"),
    /**
     * As worded, 1 and 90 are both allowed, 0 and 91 are not, and 1.5 fails because it is not an
     * integer.
     */
    BILL_PREVIEW_SAVETIME_LIMIT("4203", "“保存天数”必须为1到90之间的整数。"),

    /**
     * 单据回退：逐张单据的提示接在“单据编号”之后
     */
    BILL_WITHDRAW_ILLEGAL_PARAM("4301", "请求参数不能为空。"),
    BILL_WITHDRAW_NON_EPINFO("4302", "销方企业信息不存在。"),
    BILL_WITHDRAW_ILLEGAL_TAX_NO("4303", "销方纳税人识别号不合法。"),
    BILL_WITHDRAW_NON_BILL_NO("4304", "单据编号不能为空。"),
    /**
     * The 50 is fixed in the text. ApiConfig's dispose limit also defaults to 50 but is
     * configurable.
     */
    BILL_WITHDRAW_LIMIT("4305", "单次回退不能超过50张单据。"),
    BILL_WITHDRAW_NON_BILL("4306", "不存在。"),
    BILL_WITHDRAW_SYSTEMSOURCE_NULL("4307", "的单据来源不允许回退。"),
    BILL_WITHDRAW_VALID_STATES_ERROR("4308", "已失效，不能回退。"),
    BILL_WITHDRAW_EXIST_REPLAY_NULL("4309", "已存在回冲单据，不能回退。"),
    BILL_WITHDRAW_PROCESS_NULL("4310", "正在开票中，不能回退。"),
    BILL_WITHDRAW_STATUS_ERROR("4311", "正在异步处理中，不能回退。"),
    BILL_WITHDRAW_IRREVOCABLE("4312", "已关联发票，不能回退。"),
    /**
     * A success text under a code other than OK's "0000". A caller that treats only OK as success
     * counts a withdrawn bill as an error unless it also checks 4313.
     */
    BILL_WITHDRAW_OK("4313", "回退成功。"),

    /**
     * 扫码开票
     */
    QR_CHECK_ERROR("5001", "扫码开票信息校验不通过。"),
    QR_DATE_ISNULL("5002", "“qrKey”或“单据编号”不存在。"),
    QR_ORDER_CANCAL("5003", "订单已取消，请联系商家。"),
    /**
     * Repeats the text of ERROR 9999 under a scan-specific code.
     */
    QR_SYSTEMERROR("5004", "系统异常，请稍后重试。"),

    /**
     * 数电
     */
    ALLE_NOT_LOGIN("6001", "数电账号未登录电子税务局，请先登录。"),
    ALLE_NO_DEFAULT_ACCOUNT("6002", "未配置默认的数电开票账号。"),
    ALLE_ORDER_NO_NULL("6003", "流水号不能为空。"),
    ALLE_SELLER_BANK_ACCOUNT_NULL("6004", "销方银行账号不能为空。"),
    ALLE_DRAWER_NULL("6005", "开票人不能为空。"),
    /**
     * This limit counts characters, unlike the byte limits of the 2xxx group.
     */
    ALLE_DRAWER_LENGTH_ERROR("6006", "开票人长度不能超过16个字符。"),
    ALLE_SELLER_TAX_NOT_FOUND("6007", "销方税号未找到对应组织。"),
    ALLE_SERIALNO_EXIST("6008", "流水号已开票成功，不能重复开票。"),
    ALLE_BUYER_TAXNO_LIMIT("6009", "购方纳税人识别号长度不能超过20位。"),
    /**
     * The values 01 and 02 are the lqptCode values of InvoiceType.ALL_E_SPECIAL and
     * InvoiceType.ALL_E_NORMAL.
     */
    ALLE_INVOICE_TYPE_ERROR("6010", "发票类型只能为01（数电专票）或02（数电普票）。"),
    ALLE_INVOICE_TYPE_FAIL("6011", "发票种类不合法，只支持机动车和二手车发票。"),
    ALLE_LIANCI_ERROR("6012", "联次只能为空或6。"),
    ALLE_SYSTEM_SOURCE_ERROR("6013", "系统来源长度不能超过20个字符。"),
    ALLE_USEDCAR_NULL("6014", "二手车信息不能为空。"),
    ALLE_CLASSIS_NO_EMPTY("6015", "车架号不能为空。"),
    ALLE_CLASSIS_LENGTH_ERROR("6016", "车架号长度不能超过50个字符。"),
    /**
     * Same text as 3001 and 3101, under a third code.
     */
    ALLE_TAX_NO_EMPTY("6017", "纳税人识别号不能为空。"),
    //调用方在后面拼接税局返回的描述
    ALLE_QUERY_FAIL("6018", "查询失败："),
    ALLE_ITEM_GOODS_CODE_NOT_FOUND("6019", "商品编码不存在。"),
    ALLE_ITEM_TAXRATE_NULL("6020", "税率不能为空。"),
    ALLE_ITEM_TAXRATE_FORMAT_ERROR("6021", "税率格式不正确。"),
    ALLE_ITEM_AMOUNT_ZERO("6022", "金额不能为0。"),
    /**
     * Code 6023 states the rule of 2046 with the two code names in the other order.
     */
    ALLE_ITEM_TAXRATE_CODE_NULL("6023", "税收分类编码和商品编码不能同时为空。"),
    ALLE_ITEM_TAXRATE_CODE_NOT_FOUND("6024", "税收分类编码不存在。"),
    /**
     * A discount line must carry the same tax rate as the line it discounts.
     */
    ALLE_TAXRATE_ERROR("6025", "折扣行税率与被折扣行税率不一致。"),
    ALLE_BUILD_NULL("6026", "建筑服务信息不能为空。"),
    ALLE_BUILD_INFO_NULL("6027", "地址未匹配到对应的省市区县基础资料。"),
    ALLE_ESTATE_SALE_NULL("6028", "不动产销售信息不能为空。"),
    ALLE_ESTATE_LEASE_NULL("6029", "不动产经营租赁信息不能为空。"),
    /**
     * Codes 6030 to 6032 restate blue-invoice rules. "Less than 0" lets a zero total pass,
     * matching the wording of 1010 and 1011.
     */
    AllE_BLUE_INVOICE_ISSUE_TYPE_ERROR("6030", "开票类型必须为蓝票。"),
    AllE_BLUE_TOTAL_AMOUNT_ERROR("6031", "蓝票合计金额不能小于0。"),
    AllE_BLUE_TOTAL_TAX_ERROR("6032", "蓝票合计税额不能小于0。"),
    ACCOUNT_CHECK_FAIL("6033", "电子税务局账号校验失败。"),
    ACCOUNT_CHECK_NULL("6034", "未找到数电账号信息。"),

    /**
     * 机动车
     */
    VEHICLE_INVOICE_OPEN_PARAM_ERROR("7001", "传入参数不合法。"),
    VEHICLE_INVOICE_OPEN_ERROR("7002", "开票失败。"),
    /**
     * Like 4313, this is a non-failure text under a code other than "0000": the request is
     * accepted and the result must be queried later.
     */
    VEHICLE_INVOICE_SUBMIT_SUCCESS("7003", "开票请求已提交，请稍后查询开票结果。"),
    VEHICLE_INVOICE_EMPTY_INVOICE("7004", "发票号码不能为空。"),
    VEHICLE_INVOICE_PRINT_NO_INVOICE("7005", "未找到发票。");

    /**
     * Kept as a string so leading zeros survive; parsed as a number, "0000" would become 0.
     */
    private final String code;

    private final String msg;

    ApiErrCodeEnum(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * Compare codes with equals, for example "0000".equals(e.getCode()), not with ==.
     */
    public String getCode() {
        return code;
    }

    /**
     * Returns the stored text unchanged, placeholders included.
     */
    public String getMsg() {
        return msg;
    }
}
