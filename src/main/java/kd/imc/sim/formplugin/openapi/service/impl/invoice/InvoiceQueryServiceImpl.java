/*
 * Answers an open-API invoice query: the JSON body becomes an InvoiceQueryVo, the seller tax
 * number is resolved to organisation IDs, and a QFilter is built from those IDs, dates, numbers,
 * statuses and invoice type. One page of sim_vatinvoice records is loaded, and each record is
 * turned into a JSON object with its detail rows and configured extra fields. checkQueryVo must
 * run before checkQuryInvoice. checkQuryInvoice extends the caller's filter and clamps the paging
 * values that processer then reads. The result is a page of invoices serialised as a JSON string.
 */
package kd.imc.sim.formplugin.openapi.service.impl.invoice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.invoicespecial.InvoiceBuildInfoVo;
import kd.imc.bdm.common.dto.invoicespecial.InvoiceEstateLeaseItemVo;
import kd.imc.bdm.common.dto.invoicespecial.InvoiceEstateSaleItemVo;
import kd.imc.bdm.common.dto.invoicespecial.InvoiceTravelerItemVo;
import kd.imc.bdm.common.dto.invoicespecial.InvoiceVehicheVesselShipVo;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.openapi.InvoiceDetailVo;
import kd.imc.bdm.common.openapi.InvoiceEleVo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.vo.openapi.InvoiceQueryVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 * Holds no fields; all per-request state travels in the query VO and the QFilter passed between
 * the methods.
 */
public class InvoiceQueryServiceImpl implements OpenApiService {

	/**
	 * Empty results take two paths: no organisation for the tax number gives a success with "[]",
	 * but an empty loaded page gives failure code 9999.
	 */
	@Override
	public ApiResult processer(RequestVo requestVo) {

		InvoiceQueryVo queryVo;
		try {
			// Only MsgException from parsing or validation is turned into a failure result; any
			// other exception leaves this method.
			queryVo = checkQueryVo(requestVo.getData());
		} catch (MsgException e) {
			return ResponseVo.fail(e.getErrorCode(), e.getErrorMsg());
		}

		Object[] orgIds = new OrgHelper().getOrgIdsByTaxNo(queryVo.getSellerTaxpayerId());
		// Returning here avoids building an "in" filter over an empty ID array.
		if (orgIds.length == 0) {
			return ResponseVo.success("[]");
		}
		QFilter filter = new QFilter("orgid", "in", orgIds);

		// "6" 为作废状态编码
		ApiResult apiResult = checkQuryInvoice(queryVo, filter, "6");
		// A non-null result means a date string failed to parse, and the partly extended filter is
		// discarded. On success, the call has also clamped pageNo and pageSize before the load
		// below uses them.
		if (apiResult != null) {
			return apiResult;
		}
		if (StringUtils.isNotEmpty(queryVo.getInvoiceType())) {
			// "01" and "02" each map to one type code; any other value is split on commas and
			// matched with "in", so "a,b" becomes in [a, b] and a single value becomes a
			// one-element list.
			if (queryVo.getInvoiceType().equals("01")) {
				filter.and("invoicetype", "=", InvoiceType.ALL_E_SPECIAL.getTypeCode());
			} else if (queryVo.getInvoiceType().equals("02")) {
				filter.and("invoicetype", "=", InvoiceType.ALL_E_NORMAL.getTypeCode());
			} else {
				filter.and("invoicetype", "in", queryVo.getInvoiceType().split(","));
			}
		}
		// 发票信息
		DynamicObject[] invoiceList = BusinessDataServiceHelper.load("sim_vatinvoice",
				PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), filter.toArray(),
				null, queryVo.getPageNo() - 1, queryVo.getPageSize());
		// The load was given pageNo - 1, so the clamped minimum pageNo of 1 becomes 0, and no sort
		// order was given.
		if (invoiceList == null || invoiceList.length == 0) {
			return ResponseVo.fail("9999",
					ResManager.loadKDString("查询发票结果为空", "InvoiceQueryServiceImpl_0",
							"imc-sim-webapi", new Object[]{}));
		}
		// 配置化的扩展字段
		Map<String, String> mainExtra = ImcConfigUtil.getValue("invoice_query_api_extra_main");
		// Only the keys of both config maps are used; each key is read as a property name from the
		// record or row, and the map values are ignored.
		Map<String, String> itemExtra = ImcConfigUtil.getValue("invoice_query_api_extra_item");
		List<JSONObject> dataList = new ArrayList<>(invoiceList.length);
		for (DynamicObject dynamic : invoiceList) {
			// dealSpecialFields must adjust the bean before JSON.toJSON below, because the JSON
			// object is built from the bean as it stands at that moment.
			InvoiceEleVo invoice = DynamicObjectUtil.dynamicObject2Bean(InvoiceEleVo.class, dynamic);
			dealSpecialFields(invoice, dynamic);
			// 明细
			DynamicObjectCollection items = dynamic.getDynamicObjectCollection("items");
			JSONObject jsonObject = (JSONObject) JSON.toJSON(invoice);
			// These two keys are dropped for every invoice, whatever its special type; the
			// ele-prefixed lists remain.
			jsonObject.remove("travelerList");
			jsonObject.remove("vehicheVesselShipVoList");
			// 添加主表配置化字段
			if (!mainExtra.isEmpty()) {
				for (Map.Entry<String, String> stringStringEntry : mainExtra.entrySet()) {
					String mainKey = stringStringEntry.getKey();
					// Extra keys are put after the bean fields, so a configured key with the same
					// name as a bean property replaces that property's value.
					jsonObject.put(mainKey, dynamic.get(mainKey));
				}
			}
			// An invoice with no detail rows is emitted without an invoiceDetail key at all.
			if (null == items || items.isEmpty()) {
				dataList.add(jsonObject);
				continue;
			}
			JSONArray jsonArray = new JSONArray();
			int inx = 1;
			// If any row already has seq 0, every seq is kept as stored. Otherwise every seq is
			// lowered by one: seqs 1,2,3 become 0,1,2.
			boolean startZero = items.stream().anyMatch(item -> item.getInt("seq") == 0);
			for (DynamicObject item : items) {
				InvoiceDetailVo invoiceDetail = DynamicObjectUtil.dynamicObject2Bean(InvoiceDetailVo.class, item);
				// 序号统一为从0开始
				if (!startZero) {
					invoiceDetail.setSeq(invoiceDetail.getSeq() - 1);
				}
				// 空值返回空串，非空时去掉末尾多余的0
				String priceStr = StringUtils.isBlank(item.get("unitprice")) ? ""
						: new BigDecimal(item.getString("unitprice")).stripTrailingZeros().toPlainString();
				// toPlainString is needed because stripTrailingZeros alone turns 100.00 into 1E+2.
				// With it, 100.00 gives "100" and 12.5000 gives "12.5".
				String quantityStr = StringUtils.isBlank(item.get("num")) ? ""
						: new BigDecimal(item.getString("num")).stripTrailingZeros().toPlainString();
				String includeTaxPriceStr = StringUtils.isBlank(item.get("taxunitprice")) ? ""
						: new BigDecimal(item.getString("taxunitprice")).stripTrailingZeros().toPlainString();
				invoiceDetail.setPrice(priceStr);
				invoiceDetail.setQuantity(quantityStr);
				invoiceDetail.setIncludeTaxPrice(includeTaxPriceStr);
				// detailRowNo is a separate 1-based counter in collection order, for example
				// 1,2,3, independent of seq.
				invoiceDetail.setDetailRowNo(inx++);
				// 红票专属字段
				invoiceDetail.setRedPrice(InvoiceUtils.calculateRedPrice(item, dynamic));
				// Formatted like the price fields: 3.000 gives "3". This field has no blank check,
				// so the row must carry a value.
				invoiceDetail.setRemainRedQuantity(
						item.getBigDecimal("itemremainrednum").stripTrailingZeros().toPlainString());

				// Item extra fields overwrite same-named detail properties, as on the header.
				JSONObject itemJson = (JSONObject) JSON.toJSON(invoiceDetail);
				// 添加子表配置化字段
				if (!itemExtra.isEmpty()) {
					for (Map.Entry<String, String> entry : itemExtra.entrySet()) {
						String itemKey = entry.getKey();
						itemJson.put(itemKey, item.get(itemKey));
					}
				}
				jsonArray.add(itemJson);
			}
			jsonObject.put("invoiceDetail", jsonArray);
			dataList.add(jsonObject);
		}
		// The success payload is the whole page already serialised as a JSON string, not a
		// structured object.
		return ResponseVo.success(JSON.toJSONString(dataList));
	}

	/**
	 * Changes the bean in place based on the record's specialtype. It first fills or reformats the
	 * lists for that type, then nulls every list that belongs to another type, so an invoice with
	 * no matching code leaves with all special lists null.
	 */
	private void dealSpecialFields(InvoiceEleVo invoice, DynamicObject dynamic) {
		String specialType = dynamic.getString("specialtype");
		// 不动产经营租赁：补全租赁起止日期和地址
		if ("E06".equals(specialType)) {
			DynamicObjectCollection estateItems = dynamic.getDynamicObjectCollection("estatesales");
			List<InvoiceEstateLeaseItemVo> leaseItems = invoice.getEleEstateLeaseItems();
			// Lease item i is paired with estatesales row i by index. This needs estatesales to
			// have at least as many rows, in the same order; otherwise get(i) throws.
			if (null != leaseItems && leaseItems.size() > 0) {
				for (int i = 0; i < leaseItems.size(); i++) {
					Date startDate = estateItems.get(i).getDate("leasestartdate");
					Date endDate = estateItems.get(i).getDate("leaseenddate");
					leaseItems.get(i).setStartLeaseDate(DateUtils.format(startDate, "yyyy-MM-dd HH:mm:ss"));
					leaseItems.get(i).setEndLeaseDate(DateUtils.format(endDate, "yyyy-MM-dd HH:mm:ss"));
					String cityAddress = StringUtils.isBlank(leaseItems.get(i).getCityAdreess()) ? ""
							: leaseItems.get(i).getCityAdreess();
					// Province and city are joined: province "A" and city "B" give "AB". A blank
					// province gives the city alone, and both blank give "".
					String simpleAddress = StringUtils.isBlank(leaseItems.get(i).getProvinceAdress()) ? cityAddress
							: leaseItems.get(i).getProvinceAdress() + cityAddress;
					leaseItems.get(i).setSimpleAddress(simpleAddress);
				}
			} else {
				// When the bean has no lease rows, a single item is built from header fields of
				// the record.
				leaseItems = new ArrayList<>();
				InvoiceEstateLeaseItemVo itemVo = new InvoiceEstateLeaseItemVo();
				itemVo.setSimpleAddress(dynamic.getString("simpleaddress"));
				itemVo.setDetailAddress(dynamic.getString("detailaddress"));
				itemVo.setCrossCitySign(dynamic.getString("crosscitysign"));
				itemVo.setAreaunit(dynamic.getString("areaunit"));
				itemVo.setStartLeaseDate(DateUtils.format(dynamic.getDate("startleasedate"), "yyyy-MM-dd HH:mm:ss"));
				itemVo.setEndLeaseDate(DateUtils.format(dynamic.getDate("endleasedate"), "yyyy-MM-dd HH:mm:ss"));
				itemVo.setEstateId(dynamic.getString("estateid"));
				leaseItems.add(itemVo);
				invoice.setEleEstateLeaseItems(leaseItems);
			}
			// Set to an empty list here; the non-E05 rule further down then replaces it with null.
			invoice.setEleEstateSaleItems(new ArrayList<>(1));
		}

		if ("E05".equals(specialType)) {
			List<InvoiceEstateSaleItemVo> estateSaleItems = invoice.getEleEstateSaleItems();
			// When the bean has no sale rows, a single item is built from header fields.
			// approvedprice and actualturnover must be present and are rounded half-up to two
			// places: 1234.565 becomes 1234.57.
			if (CollectionUtils.isEmpty(estateSaleItems)) {
				estateSaleItems = new ArrayList<>();
				InvoiceEstateSaleItemVo itemVo = new InvoiceEstateSaleItemVo();
				itemVo.setSimpleAddress(dynamic.getString("simpleaddress"));
				itemVo.setDetailAddress(dynamic.getString("detailaddress"));
				itemVo.setCrossCitySign(dynamic.getString("crosscitysign"));
				itemVo.setAreaunit(dynamic.getString("areaunit"));
				itemVo.setLandTaxNo(dynamic.getString("landtaxno"));
				itemVo.setEstateId(dynamic.getString("estateid"));
				itemVo.setEstateCode(dynamic.getString("estatecode"));
				itemVo.setApprovedPrice(dynamic.getBigDecimal("approvedprice").setScale(2, RoundingMode.HALF_UP));
				itemVo.setActualTurnover(dynamic.getBigDecimal("actualturnover").setScale(2, RoundingMode.HALF_UP));
				estateSaleItems.add(itemVo);
				invoice.setEleEstateSaleItems(estateSaleItems);
			} else {
				// Existing sale rows only get simpleAddress rebuilt, with the same
				// province-plus-city rule as the lease rows.
				for (InvoiceEstateSaleItemVo saleItem : estateSaleItems) {
					String cityAddress = StringUtils.isBlank(saleItem.getCityAdreess()) ? ""
							: saleItem.getCityAdreess();
					String simpleAddress = StringUtils.isBlank(saleItem.getProvinceAdress()) ? cityAddress
							: saleItem.getProvinceAdress() + cityAddress;
					saleItem.setSimpleAddress(simpleAddress);
				}
			}
			// Emptied here and then nulled anyway by the non-E06 rule below.
			invoice.setEleEstateLeaseItems(new ArrayList<>(1));
		}
		// 车船税：税款所属期格式化为年月
		if ("E07".equals(specialType)) {
			DynamicObjectCollection shipItems = dynamic.getDynamicObjectCollection("vehichevesselships");
			List<InvoiceVehicheVesselShipVo> shipList = invoice.getEleVehicheVesselShipList();
			// Pairs ship row i with vehichevesselships row i by index, so the record needs at
			// least as many rows, in the same order.
			for (int i = 0; i < shipList.size(); i++) {
				Date startDate = shipItems.get(i).getDate("periodstartdate");
				Date endDate = shipItems.get(i).getDate("periodenddate");
				shipList.get(i).setPeriodStartDate(DateUtils.format(startDate, "yyyy-MM"));
				shipList.get(i).setPeriodEndDate(DateUtils.format(endDate, "yyyy-MM"));
			}
		}
		if ("E09".equals(specialType)) {
			// 行程日期 2022-01-01 00:00:00->2022-01-01
			List<InvoiceTravelerItemVo> eleTravelerList = invoice.getEleTravelerList();
			for (InvoiceTravelerItemVo itemVo : eleTravelerList) {
				String travelDate = itemVo.getTravelDate();
				if (StringUtils.isNotBlank(travelDate)) {
					// Keeps the first ten characters, the date part of a "yyyy-MM-dd HH:mm:ss"
					// value. Any non-blank value must therefore be at least ten characters long.
					itemVo.setTravelDate(travelDate.substring(0, 10));
				}
			}
		}
		// 清空与当前特殊票种无关的字段
		if (!"E06".equals(specialType)) {
			invoice.setEleEstateLeaseItems(null);
		}
		// For E03, build info is mapped from the whole header record, not from a child collection.
		if (!"E03".equals(specialType)) {
			invoice.setEleBuildInfo(null);
		} else {
			InvoiceBuildInfoVo eleBuildInfo = DynamicObjectUtil.dynamicObject2Bean(InvoiceBuildInfoVo.class, dynamic);
			invoice.setEleBuildInfo(eleBuildInfo);
		}
		// Co-buyers are kept only for E05 and nulled for every other type.
		if (!"E05".equals(specialType)) {
			invoice.setEleEstateSaleItems(null);
			invoice.setEleCoBuyersList(null);
		}
		if (!"E04".equals(specialType)) {
			invoice.setEleFreightItems(null);
		}
		if (!"E09".equals(specialType)) {
			invoice.setEleTravelerList(null);
		}
		if (!"E07".equals(specialType)) {
			invoice.setEleVehicheVesselShipList(null);
		}
		// All branches above compare the raw stored value, so a stored "06" does not take the E06
		// path. Only the output code is prefixed, turning "06" into "E06".
		if (StringUtils.isNotBlank(specialType) && InvoiceUtils.isAllEInvoice(dynamic.getString("invoicetype"))
				&& !specialType.contains("E")) {
			invoice.setSpecialType("E" + specialType);
		}
	}

	/**
	 * 校验查询条件并组装过滤条件
	 *
	 * @param queryVo 查询参数
	 * @param filter 过滤条件
	 * @param cancellation 作废状态编码
	 * @return 校验失败时的结果，通过时为 null
	 */
	public ApiResult checkQuryInvoice(InvoiceQueryVo queryVo, QFilter filter, String cancellation) {
		// 处理时间查询开票时间，创建时间，作废时间
		if (StringUtils.isNotEmpty(queryVo.getInvoiceDateS())) {
			try {
				// The start date is parsed without a time, so the bound is midnight at the start
				// of that day.
				filter.and("issuetime", ">=", DateUtils.stringToDate(queryVo.getInvoiceDateS(), "yyyy-MM-dd"));
			} catch (RuntimeException e) {
				return ResponseVo.fail(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(),
						ResManager.loadKDString("开票日期起格式不正确(yyyy-MM-dd)",
								"InvoiceQueryServiceImpl_1",
								"imc-sim-webapi", new Object[]{}));
			}
		}
		if (StringUtils.isNotEmpty(queryVo.getInvoiceDateE())) {
			try {
				Date dateEnd = DateUtils.stringToDate(queryVo.getInvoiceDateE(), "yyyy-MM-dd");
				// The end is made exclusive of the next day, so the whole end day is included: end
				// D becomes issuetime < D + 1 day.
				filter.and("issuetime", "<", DateUtils.addDay(dateEnd, 1));
			} catch (RuntimeException e) {
				return ResponseVo.fail(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(),
						ResManager.loadKDString("开票日期止格式不正确(yyyy-MM-dd)",
								"InvoiceQueryServiceImpl_2",
								"imc-sim-webapi", new Object[]{}));
			}
		}
		if (StringUtils.isNotEmpty(queryVo.getCreateDateS())) {
			try {
				// Creation bounds use full timestamps, and both ends are inclusive, unlike the
				// issue-date pair.
				filter.and("createtime", ">=", DateUtils.stringToDate(queryVo.getCreateDateS(), "yyyy-MM-dd HH:mm:ss"));
			} catch (RuntimeException e) {
				return ResponseVo.fail(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(),
						ResManager.loadKDString("创建日期起格式不正确(yyyy-MM-dd HH:mm:ss)",
								"InvoiceQueryServiceImpl_3",
								"imc-sim-webapi", new Object[]{}));
			}
		}
		if (StringUtils.isNotEmpty(queryVo.getCreateDateE())) {
			try {
				filter.and("createtime", "<=", DateUtils.stringToDate(queryVo.getCreateDateE(), "yyyy-MM-dd HH:mm:ss"));
			} catch (RuntimeException e) {
				return ResponseVo.fail(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(),
						ResManager.loadKDString("创建日期止格式不正确(yyyy-MM-dd HH:mm:ss)",
								"InvoiceQueryServiceImpl_4",
								"imc-sim-webapi", new Object[]{}));
			}
		}
		if (StringUtils.isNotEmpty(queryVo.getSerialNo())) {
			filter.and("billno", "=", queryVo.getSerialNo());
		}
		if (StringUtils.isNotEmpty(queryVo.getInvoiceCode())) {
			filter.and("invoicecode", "=", queryVo.getInvoiceCode());
		}
		if (StringUtils.isNotEmpty(queryVo.getInvoiceNumberS())) {
			// Invoice numbers are compared as the given strings, with no padding or conversion.
			filter.and("invoiceno", ">=", queryVo.getInvoiceNumberS());
		}
		if (StringUtils.isNotEmpty(queryVo.getInvoiceNumberE())) {
			filter.and("invoiceno", "<=", queryVo.getInvoiceNumberE());
		}
		if (StringUtils.isNotEmpty(queryVo.getInvoiceStatus())) {
			QFilter qFilter = null;
			// 解析发票状态类型是否有作废
			if (queryVo.getInvoiceStatus().contains(cancellation)) {
				qFilter = new QFilter("invoicestatus", "=", cancellation);
				if (StringUtils.isNotEmpty(queryVo.getCancelDateS())) {
					try {
						qFilter.and("invaliddate", ">=", DateUtils.stringToDate(queryVo.getCancelDateS(), "yyyy-MM-dd HH:mm:ss"));
					} catch (RuntimeException e) {
						return ResponseVo.fail(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(),
								ResManager.loadKDString("作废日期起格式不正确(yyyy-MM-dd HH:mm:ss)",
										"InvoiceQueryServiceImpl_5",
										"imc-sim-webapi", new Object[]{}));
					}
				}
				if (StringUtils.isNotEmpty(queryVo.getCancelDateE())) {
					try {
						qFilter.and("invaliddate", "<=", DateUtils.stringToDate(queryVo.getCancelDateE(), "yyyy-MM-dd HH:mm:ss"));
					} catch (RuntimeException e) {
						return ResponseVo.fail(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(),
								ResManager.loadKDString("作废日期止格式不正确(yyyy-MM-dd HH:mm:ss)",
										"InvoiceQueryServiceImpl_6",
										"imc-sim-webapi", new Object[]{}));
					}
				}
			}
			if (qFilter != null) {
				// The cancellation condition, narrowed by any cancel dates, is OR-ed with the
				// remaining statuses. For example, "0,6" gives cancelled within the dates or
				// status in [0]. The combined condition is then AND-ed into the caller's filter.
				List<String> status = new ArrayList<>(Arrays.asList(queryVo.getInvoiceStatus().split(",")));
				status.remove(cancellation);
				qFilter.or("invoicestatus", "in", status);
				filter.and(qFilter);
			} else {
				filter.and("invoicestatus", "in", queryVo.getInvoiceStatus().split(","));
			}
		} else {
			// 默认查询开票成功的结果
			filter.and("issuestatus", "=", IssueStatusEnum.ok.getCode());
		}
		// Clamps paging: pageNo 0 becomes 1. pageSize 0 or 500 becomes 300, while 50 is kept.
		if (queryVo.getPageNo() < 1) {
			queryVo.setPageNo(1);
		}
		if (queryVo.getPageSize() < 1 || queryVo.getPageSize() > 300) {
			queryVo.setPageSize(300);
		}
		return null;
	}

	/**
	 * 解析参数
	 *
	 * @param data body
	 * @return InvoiceQueryVo
	 */
	public InvoiceQueryVo checkQueryVo(String data) {
		InvoiceQueryVo queryVo;
		try {
			// Any parse exception becomes one generic error, and a body that parses to null is
			// rejected just below.
			queryVo = JSON.parseObject(data, InvoiceQueryVo.class);
		} catch (Exception e) {
			throw new MsgException(ApiErrCodeEnum.ERROR.getCode(),
					ResManager.loadKDString("传入发票查询业务数据不合法",
							"InvoiceQueryServiceImpl_7",
							"imc-sim-webapi", new Object[]{}));
		}
		if (null == queryVo) {
			throw new MsgException(ApiErrCodeEnum.ERROR.getCode(),
					ResManager.loadKDString("传入发票查询业务数据为空",
							"InvoiceQueryServiceImpl_8",
							"imc-sim-webapi", new Object[]{}));
		}
		if (StringUtils.isBlank(queryVo.getSellerTaxpayerId())) {
			throw new MsgException(ApiErrCodeEnum.INVOICE_QUERY_NO_TAXPAYERID.getCode(),
					ResManager.loadKDString("纳税人识别号未传入值",
							"InvoiceQueryServiceImpl_9",
							"imc-sim-webapi", new Object[]{}));
		}
		// Start and end dates must be given together or not at all. Only presence is checked here;
		// format errors surface later in checkQuryInvoice. Cancel dates are not paired this way.
		if ((StringUtils.isBlank(queryVo.getInvoiceDateS()) && StringUtils.isNotBlank(queryVo.getInvoiceDateE()))
				|| (StringUtils.isNotBlank(queryVo.getInvoiceDateS()) && StringUtils.isBlank(queryVo.getInvoiceDateE()))) {
			throw new MsgException(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(),
					ResManager.loadKDString("开票日期起止不能只填写一个",
							"InvoiceQueryServiceImpl_10",
							"imc-sim-webapi", new Object[]{}));
		}
		if ((StringUtils.isBlank(queryVo.getCreateDateS()) && StringUtils.isNotBlank(queryVo.getCreateDateE()))
				|| (StringUtils.isNotBlank(queryVo.getCreateDateS()) && StringUtils.isBlank(queryVo.getCreateDateE()))) {
			throw new MsgException(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(),
					ResManager.loadKDString("创建日期起止不能只填写一个",
							"InvoiceQueryServiceImpl_11",
							"imc-sim-webapi", new Object[]{}));
		}
		return queryVo;
	}
}
