/*
 * Adds list-page behaviour for the bill-data list of "sim_isomerism_bill_data". Toolbar items
 * check the selected bills and open the shared "sim_fill_in_invoice" dialog to fill in or cancel
 * invoices. Operation hooks change the options of the issue operation, replace the platform delete
 * with per-row checks and deletion, check each bill before a push, and limit gift receipts to one
 * bill. After-operation hooks, the close callback and the hyperlink handler open dialogs and
 * forms, then refresh the list. Each dialog is opened with an action ID, and closedCallBack
 * matches that same ID.
 */
package kd.imc.sim.formplugin.billcenter;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;
import kd.imc.sim.billcenter.BillCenterInvoiceLogService;
import kd.imc.sim.common.constant.BillCenterLogEnum;
import kd.imc.sim.common.constant.SimCommonConstant;

public class SimIsomerismBillDataListPlugin extends AbstractListPlugin {



	private static Log logger = LogFactory.getLog(SimIsomerismBillDataListPlugin.class);



	/**
	 * Reads the selected rows from the list view and dispatches on the item key. The cancel path
	 * refreshes the list and clears the selection as soon as cancelRelateInvoice returns, whether
	 * or not a dialog opened. The fill-in path relies on closedCallBack to refresh instead.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		IListView listView = (IListView) this.getView();
		ListSelectedRowCollection listSelectedRowCollection = listView.getSelectedRows();
		switch (key) {
			case "addrelateinvoice":
				addRelateInvoice(listSelectedRowCollection);
				break;
			case "cancelrelateinvoice":
				cancelRelateInvoice(listSelectedRowCollection);
				refresh();
				break;
			default:
				break;
		}
	}


	/**
	 * 回填发票
	 *
	 * @param listSelectedRowCollection
	 */
	private void addRelateInvoice(ListSelectedRowCollection listSelectedRowCollection) {
		// An empty selection returns without any message.
		Object[] primaryKeyValues = listSelectedRowCollection.getPrimaryKeyValues();
		if (primaryKeyValues.length == 0) {
			return;
		}
		// These two sets are used as flags: each holds at most one element, so size() > 0 only
		// records whether a positive or a negative bill was seen.
		Set<String> billPositiveSet = new HashSet<>(8);
		Set<String> billNegativeSet = new HashSet<>(8);
		Set<Long> orgSet = new HashSet<>(8);
		// 总金额为0的账单列表
		List<DynamicObject> zeroBillList = new ArrayList<>(16);
		String selectProperties = PropertieUtil.getAllPropertiesSplitByComma("sim_isomerism_bill_data", false);
		// All selected bills are loaded in one query so that the checks below can compare them
		// with each other.
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("sim_isomerism_bill_data",
				selectProperties,
				new QFilter("id", "in", primaryKeyValues).toArray());
		// The first bill that fails a status check stops the whole action with an error naming its
		// billno, and no dialog is opened.
		for (DynamicObject dynamicObject : dynamicObjects) {
			String pushStatus = dynamicObject.getString("pushstatus");
			String invoiceStatus = dynamicObject.getString("invoice_status");

			// 部分开票,未开票和开票结束的才能回填发票
			if (!"0".equals(invoiceStatus) && !"2".equals(invoiceStatus) && !"1".equals(invoiceStatus)) {
				String tipMsg = String.format(ResManager.loadKDString("当前账单“%s”，开票状态为“未开票”、“部分开票”、“开票结束”时，才能回填发票。",
						"SimIsomerismBillData_11", "imc-sim-webapi", new Object[]{}), dynamicObject.getString("billno"));
				this.getView().showErrorNotification(tipMsg);
				return;
			}
			// 未下推,部分下推和已下推的才能回填发票
			if (!"-1".equals(pushStatus) && !"0".equals(pushStatus) && !"1".equals(pushStatus)) {
				String tipMsg = String.format(ResManager.loadKDString("当前账单“%s”，下推状态为“未下推”、“部分下推”、“已下推”时，才能回填发票。",
						"SimIsomerismBillData_12", "imc-sim-webapi", new Object[]{}), dynamicObject.getString("billno"));
				this.getView().showErrorNotification(tipMsg);
				return;
			}
			String fillInStatus = dynamicObject.getString("fill_in_status");
			if ("1".equals(fillInStatus)) {
				String tipMsg = String.format(ResManager.loadKDString("当前账单:%s，已回填发票，不允许再次回填。",
						"SimIsomerismBillData_13", "imc-sim-webapi", new Object[]{}), dynamicObject.getString("billno"));
				this.getView().showErrorNotification(tipMsg);
				return;
			}
			// Example: amounts 100 and 50 put "1" in billPositiveSet; an amount of 0 adds the bill
			// itself to zeroBillList.
			BigDecimal totalAmount = dynamicObject.getBigDecimal("total_amount");
			if (totalAmount.compareTo(BigDecimal.ZERO) > 0) {
				billPositiveSet.add("1");
			} else if (totalAmount.compareTo(BigDecimal.ZERO) < 0) {
				billNegativeSet.add("-1");
			} else {
				zeroBillList.add(dynamicObject);
			}
			// Bills without an org are not counted, so a selection that mixes one org with bills
			// that have no org still passes the check below.
			DynamicObject orgObject = dynamicObject.getDynamicObject("org");
			if (orgObject != null) {
				orgSet.add(orgObject.getLong("id"));
			}
		}
		// 所勾选的账单数据不能跨多个不同组织进行“回填发票”
		if (orgSet.size() > 1) {
			String tipMsg = ResManager.loadKDString("所勾选的账单数据不能跨多个不同组织进行“回填发票”。",
					"SimIsomerismBillData_15", "imc-sim-webapi", new Object[]{});
			this.getView().showErrorNotification(tipMsg);
			return;
		}
		// 账单金额为0的账单列表不能和其余的账单一起进行发票回填
		if (zeroBillList.size() > 1) {
			String tipMsg = ResManager.loadKDString("账单金额为0的账单，请单独进行发票回填。",
					"SimIsomerismBillData_18", "imc-sim-webapi", new Object[]{});
			this.getView().showErrorNotification(tipMsg);
			return;
		}
		if (zeroBillList.size() > 0 && (billPositiveSet.size() > 0 || billNegativeSet.size() > 0)) {
			String tipMsg = ResManager.loadKDString("账单金额为0的账单，请单独进行发票回填。",
					"SimIsomerismBillData_18", "imc-sim-webapi", new Object[]{});
			this.getView().showErrorNotification(tipMsg);
			return;
		}
		// 账单金额必须同时为正或者为负，才允许进行合并回填发票
		HashMap<String, Object> paramMap = new HashMap<>(8);
		if (billPositiveSet.size() > 0 && billNegativeSet.size() > 0) {
			String tipMsg = ResManager.loadKDString("账单金额必须同时为正或者为负，才允许进行合并回填发票。",
					"SimIsomerismBillData_10", "imc-sim-webapi", new Object[]{});
			this.getView().showErrorNotification(tipMsg);
			return;
		} else if (billPositiveSet.size() > 0 && billNegativeSet.size() == 0) {
			paramMap.put("fillInBillType", "Positive");
		} else if (billPositiveSet.size() == 0 && billNegativeSet.size() > 0) {
			paramMap.put("fillInBillType", "Negative");
		} else {
			paramMap.put("fillInBillType", "Zerotive");
		}
		// "1" marks the fill-in operation; cancelRelateInvoice opens the same dialog with "2".
		paramMap.put("fillInOpType", "1");
		paramMap.put("dynamicObjects", dynamicObjects);
		// The org check above leaves at most one org id, and orgId is null when no bill had an
		// org.
		paramMap.put("orgId", orgSet.isEmpty() ? null : orgSet.iterator().next());
		// The action ID "addRelateInvoice" makes closedCallBack refresh and report success when
		// the dialog returns data.
		ViewUtil.openDialog(this,
				ResManager.loadKDString("账单中心回填发票",
						"SimIsomerismBillData_20", "imc-sim-webapi", new Object[]{}),
				paramMap, "sim_fill_in_invoice",
				"addRelateInvoice");

	}


	/**
	 * 取消回填发票
	 *
	 * @param listSelectedRowCollection
	 */
	private void cancelRelateInvoice(ListSelectedRowCollection listSelectedRowCollection) {
		// An empty selection returns without any message.
		Object[] primaryKeyValues = listSelectedRowCollection.getPrimaryKeyValues();
		if (primaryKeyValues.length == 0) {
			return;
		}
		// 仅允许操作一条账单
		if (primaryKeyValues.length > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("仅允许选择一个账单进行取消回填。",
					"SimIsomerismBillData_4", "imc-sim-webapi", new Object[]{}), SimCommonConstant.SHOW_TIME);
			return;
		}
		String selectProperties = PropertieUtil.getAllPropertiesSplitByComma("sim_isomerism_bill_data", true);
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("sim_isomerism_bill_data",
				selectProperties,
				new QFilter("id", "in", primaryKeyValues).toArray());
		if (dynamicObjects == null || dynamicObjects.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
					"SimIsomerismBillData_8", "imc-sim-webapi", new Object[]{}), SimCommonConstant.SHOW_TIME);
			return;
		}
		// Each entry is "invoiceNo-invoiceCode". A blank code is replaced by "NULL" so that the
		// split below always yields two parts and the filter can skip the code condition. Example:
		// number 123 with a blank code becomes "123-NULL" and is matched on the number only.
		List<String> invoiceInfoList = new ArrayList<>(dynamicObjects.length);
		for (DynamicObject dynamicObject : dynamicObjects) {
			// 未回填发票,不允许取消回填
			String fillInStatus = dynamicObject.getString("fill_in_status");
			// A blank or "0" fill-in status means the bill has not been filled in, so cancelling
			// is refused.
			if (StringUtils.isBlank(fillInStatus) || "0".equals(fillInStatus)) {
				String tipMsg = String.format(ResManager.loadKDString("当前账单:%s，还未回填发票，不允许取消回填。",
						"SimIsomerismBillData_14", "imc-sim-webapi", new Object[]{}), dynamicObject.getString("billno"));
				this.getView().showErrorNotification(tipMsg);
				return;
			}

			DynamicObjectCollection invoiceItemCollection = dynamicObject.getDynamicObjectCollection("invoice");
			for (DynamicObject invoiceItem : invoiceItemCollection) {
				String invoiceNo = invoiceItem.getString("invoiceno");
				String invoiceCode = invoiceItem.getString("invoicecode");
				// 发票代码为空
				if (StringUtils.isBlank(invoiceCode)) {
					invoiceCode = "NULL";
				}
				String invoiceInfo = invoiceNo + "-" + invoiceCode;
				invoiceInfoList.add(invoiceInfo);
			}
		}
		// 已经进行发票回填
		if (!invoiceInfoList.isEmpty()) {
			List<String> billNoList = new ArrayList<>(dynamicObjects.length);
			// 正数账单
			Set<String> billPositiveSet = new HashSet<>(8);
			// 负数账单
			Set<String> billNegativeSet = new HashSet<>(8);
			// 总金额为0的账单
			Set<String> zeroBillSet = new HashSet<>(16);
			// 当前操作的账单所属的组织
			Set<Long> orgSet = new HashSet<>(8);
			// For each invoice, every bill whose invoice entries carry that number, and the code
			// when one is present, is loaded. All of those bills are checked together, under the
			// same org and sign rules as fill-in.
			for (String invoiceInfo : invoiceInfoList) {
				String[] array = invoiceInfo.split("-");
				String invoiceNo = array[0];
				String invoiceCode = array[1];
				String paramCondition1 = "invoice.invoiceno";
				QFilter qFilter = new QFilter(paramCondition1, "=", invoiceNo);
				if (!"NULL".equals(invoiceCode)) {
					String paramCondition2 = "invoice.invoicecode";
					qFilter = qFilter.and(paramCondition2, "=", invoiceCode);
				}
				selectProperties = PropertieUtil.getAllPropertiesSplitByComma("sim_isomerism_bill_data", false);
				DynamicObject[] billCenterObjects = BusinessDataServiceHelper.load("sim_isomerism_bill_data",
						selectProperties, qFilter.toArray());

				for (DynamicObject billCenterObject : billCenterObjects) {
					BigDecimal totalAmount = billCenterObject.getBigDecimal("total_amount");
					if (totalAmount.compareTo(BigDecimal.ZERO) > 0) {
						billPositiveSet.add("1");
					} else if (totalAmount.compareTo(BigDecimal.ZERO) < 0) {
						billNegativeSet.add("-1");
					} else {
						// Zero bills are keyed by billno, so one zero bill found through several
						// invoices counts once. Example: a zero bill with two invoices gives a set
						// of size 1 and is allowed.
						zeroBillSet.add(billCenterObject.getString("billno"));
					}
					DynamicObject orgObject = billCenterObject.getDynamicObject("org");
					if (orgObject != null) {
						orgSet.add(orgObject.getLong("id"));
					}
					String fillInStatus = billCenterObject.getString("fill_in_status");
					String billNo = billCenterObject.getString("billno");
					// Only bills whose fill-in status is set and not "0" feed billNoList. The same
					// billno can appear more than once when a bill matches several invoices.
					if (StringUtils.isNotBlank(fillInStatus) && !"0".equals(fillInStatus)) {
						billNoList.add(billNo);
					}
				}
			}
			if (orgSet.size() > 1) {
				String tipMsg = ResManager.loadKDString("所勾选的账单数据不允许跨多个不同组织进行取消回填发票。",
						"SimIsomerismBillData_17", "imc-sim-webapi", new Object[]{});
				this.getView().showErrorNotification(tipMsg);
				return;
			}
			// 总金额为0的账单，不允许和其他的账单同时进行取消回填
			if (zeroBillSet.size() > 1) {
				String tipMsg = ResManager.loadKDString("账单金额为0的账单，请单独进行发票取消回填。",
						"SimIsomerismBillData_19", "imc-sim-webapi", new Object[]{});
				this.getView().showErrorNotification(tipMsg);
				return;
			}
			if (zeroBillSet.size() > 0 && (billPositiveSet.size() > 0 || billNegativeSet.size() > 0)) {
				String tipMsg = ResManager.loadKDString("账单金额为0的账单，请单独进行发票取消回填。",
						"SimIsomerismBillData_19", "imc-sim-webapi", new Object[]{});
				this.getView().showErrorNotification(tipMsg);
				return;
			}
			// 发票回填账单的金额必须同时为正或者同时为负。
			HashMap<String, Object> paramMap = new HashMap<>(8);
			if (billPositiveSet.size() > 0 && billNegativeSet.size() > 0) {
				String tipMsg = ResManager.loadKDString("账单金额必须同时为正或者为负，才允许进行合并取消回填发票。",
						"SimIsomerismBillData_16", "imc-sim-webapi", new Object[]{});
				this.getView().showErrorNotification(tipMsg);
				return;
			} else if (billPositiveSet.size() > 0 && billNegativeSet.size() == 0) {
				paramMap.put("fillInBillType", "Positive");
			} else if (billPositiveSet.size() == 0 && billNegativeSet.size() > 0) {
				paramMap.put("fillInBillType", "Negative");
			} else {
				paramMap.put("fillInBillType", "Zerotive");
			}
			// "2" marks the cancel operation for the shared dialog.
			paramMap.put("fillInOpType", "2");
			// 根据账单编号和操作类型：回填发票去查询出日志对象
			DynamicObject[] billRelateInvoices = getBillRelateInvoicesMethod(billNoList);
			paramMap.put("billRelateInvoices", billRelateInvoices);
			ViewUtil.openDialog(this,
					ResManager.loadKDString("账单中心取消回填",
							"SimIsomerismBillData_21", "imc-sim-webapi", new Object[]{}),
					paramMap, "sim_fill_in_invoice",
					"cancelRelateInvoice");
		}
	}


	/**
	 * 根据账单编号和操作类型：回填发票去查询出日志对象
	 *
	 * @param billNoList
	 * @return
	 */
	private DynamicObject[] getBillRelateInvoicesMethod(List<String> billNoList) {
		BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
		QFilter qFilter = new QFilter("billno", "in", billNoList).and("operate_type", "=",
				BillCenterLogEnum.INVOICE_FILL_IN_OP_TYPE.getBillStatus());
		return billCenterInvoiceLogService.dealLoadBillCenterLogMethod(qFilter);
	}



	/**
	 * 刷新
	 */
	private void refresh() {
		// "billlistap" is the list control that is refreshed and whose checked rows are cleared.
		BillList billList = this.getView().getControl("billlistap");
		// 刷新列表数据
		billList.refresh();
		// 清除勾选项
		billList.clearSelection();
	}


	/**
	 * Dispatches on the operate key before the platform runs the operation. Cancelling the args,
	 * or throwing KDBizException from a helper, stops the operation.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		if ("custom_issue".equals(operate.getOperateKey())) {
			// 将批量开票大小改为0
			operate.getOption().setVariableValue("batchop_batchsize", "0");
		}else if("delete".equals(operate.getOperateKey())){
			 // The platform delete is always cancelled; dealCheckDeleteDataMethod checks and
			 // deletes each row itself.
			 args.setCancel(true);
			 dealCheckDeleteDataMethod(operate);
		} else if("push".equals(operate.getOperateKey())){
			// Push is not cancelled here. Instead, dealCheckPushDataMethod throws to stop it.
			dealCheckPushDataMethod(operate);
		} else if("creategiftreceipt".equals(operate.getOperateKey())){
			// Bill numbers are compared, not row counts. Example: three selected rows that all
			// belong to bill B1 give a set of size 1 and are allowed.
			ListSelectedRowCollection listSelectedRowCollection = operate.getListSelectedData();
			if (listSelectedRowCollection.size() > 1) {
				Set<String> billCenterIdSet = new HashSet<>(listSelectedRowCollection.size());
				for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
					billCenterIdSet.add(listSelectedRow.getBillNo());
				}
				if (billCenterIdSet.size() > 1) {
					this.getView().showTipNotification(ResManager.loadKDString("仅允许勾选一条数据进行生成小票码。",
							"SimIsomerismBillData_9", "imc-sim-webapi", new Object[]{}));
					args.setCancel(true);
				}
			}
		}
	}


	/**
	 * Loads each selected bill through the common service. A pushstatus of "-2" together with an
	 * invoice_status of "-1" throws and aborts the push at that bill. Each bill before it in the
	 * selection has already been passed to dealUpdateBillItemOpenInvoiceMethod.
	 */
	private void dealCheckPushDataMethod(FormOperate operate){
		BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
		ListSelectedRowCollection listSelectedRowCollection = operate.getListSelectedData();
		for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
			// The cast requires the list's primary keys to be Long.
			Long pkId = (Long)listSelectedRow.getPrimaryKeyValue();
			DynamicObject dynamicObject = billCenterInvoiceCommonService.dealLoadSingleObject(pkId);
			if(dynamicObject != null){
				String billNo = dynamicObject.getString("billno");
				String pushstatus = dynamicObject.getString("pushstatus");
				String invoice_status = dynamicObject.getString("invoice_status");
				if("-2".equals(pushstatus) && "-1".equals(invoice_status)){
					String tipMsg = String.format(ResManager.loadKDString("此账单编号“%1$s”，对应的账单可开票总金额为0，不能下推。",
							"SimIsomerismBillData_7","imc-sim-webapi",new Object[]{}),billNo);
					throw new KDBizException(tipMsg);
				}
				billCenterInvoiceCommonService.dealUpdateBillItemOpenInvoiceMethod(new DynamicObject[]{dynamicObject});
			}
		}
	}


	/**
	 * Runs after the platform operation. It opens follow-up dialogs or forms by operate key, or
	 * refreshes the list.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		switch (operateKey) {
			// 手工同步账单数据
			case "hand_sync_bill_data":
				dealOpenGetBillDataMethod();
				break;
			case "scan_load_bill":
				dealScanLoadBillDataMethod();
				break;
			case "custom_issue":
				// 成功的才执行
				OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
				// Only a successful issue opens the progress dialog, which receives the successful
				// primary keys as "pks".
				if (operationResult.isSuccess()) {
					Map<String, Object> param = new HashMap<>(4);
					param.put("pks", operationResult.getSuccessPkIds());
					ViewUtil.openDialog(this, param, "sim_bill_center_process",
							"sim_bill_center_process");
				}
				break;
			case "creategiftreceipt":
				OperationResult operationResult1 = afterDoOperationEventArgs.getOperationResult();
				if (operationResult1.isSuccess()) {
					// Uses only the first successful primary key, so the new gift receipt is tied
					// to one bill.
					BillShowParameter listParam = new BillShowParameter();
					// 设置单据状态为新增态
					listParam.setStatus(OperationStatus.ADDNEW);
					// 设置在新增页签中打开
					listParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					// 要打开的窗体ID
					listParam.setFormId("sim_gift_receipt");
					// 设置页面ID
					listParam.setPageId(this.getView().getPageId() + operationResult1.getSuccessPkIds().get(0));
					// 设置自定义参数
					listParam.setCustomParam("billcenterId", operationResult1.getSuccessPkIds().get(0));
					// 给父页面设置回调
					listParam.setCloseCallBack(new CloseCallBack(this, "creategiftreceipt"));
					this.getView().showForm(listParam);
				}
				break;
			case "disablegiftreceipt":
				// After a gift receipt is disabled, the list is refreshed through the "refresh"
				// operation.
				getView().invokeOperation("refresh");
				break;
			default:
				break;
		}

	}



	/**
	 * 打开扫描二维码同步账单数据页面
	 */
	private void dealScanLoadBillDataMethod() {
		Map<String, Object> customParams = new HashMap<>();
		customParams.put("opType","scanQrcode");
		String tipMsg = ResManager.loadKDString("扫描二维码同步订单数据",
				"SimIsomerismBillData_0", "imc-sim-webapi", new Object[]{});
		ViewUtil.openDialog(this, tipMsg,
				customParams, "sim_push_status_condition",
				"openGetBillData");
	}


	/**
	 * 删除校验
	 * @param operate
	 */
	private void dealCheckDeleteDataMethod(FormOperate operate){
		// For each selected row, the bill is loaded and checked. A forbidden invoice or push
		// status throws and stops the loop, but rows earlier in the selection have already been
		// deleted by then. A row whose bill no longer loads is skipped without a message.
		BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
		// 获取列表选择的数据包
		ListSelectedRowCollection listSelectedRowCollection = operate.getListSelectedData();
		for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
			Long pkId = (Long)listSelectedRow.getPrimaryKeyValue();
			DynamicObject dynamicObject = billCenterInvoiceCommonService.dealLoadSingleObject(pkId);

			if(dynamicObject != null){
				String invoice_status = dynamicObject.getString("invoice_status");
				String pushStatus = dynamicObject.getString("pushstatus");
				//已开票和下推了的都不允许删除
				if("1".equals(invoice_status) || "2".equals(invoice_status)
						|| "7".equals(invoice_status)){
					String tipMsg = ResManager.loadKDString("当前账单中心的数据不能够删除。",
							"SimIsomerismBillData_1","imc-sim-webapi",new Object[]{});
					throw new KDBizException(tipMsg);
				}

				// 0：未下推   1：部分下推   2：已下推
				if("0".equals(pushStatus) || "1".equals(pushStatus)
						|| "2".equals(pushStatus)){
					String tipMsg = ResManager.loadKDString("当前账单中心的数据不能够删除。",
							"SimIsomerismBillData_1","imc-sim-webapi",new Object[]{});
					throw new KDBizException(tipMsg);
				}
				// Deletes by id one row at a time, then shows a success message and refreshes the
				// list for that row.
				QFilter qFilter = new QFilter("id","=",pkId);
				DeleteServiceHelper.delete("sim_isomerism_bill_data",new QFilter[]{qFilter});
				String tipMsg = ResManager.loadKDString("删除成功。",
						"SimIsomerismBillData_2","imc-sim-webapi",new Object[]{});
				this.getView().showSuccessNotification(tipMsg);
				IListView listView = (IListView)this.getView();
				// 刷新列表
				listView.refresh();
			}
		}
	}


	/**
	 * 打开同步账单数据界面
	 */
	private void dealOpenGetBillDataMethod() {
		// Opens the sync dialog without custom parameters; closedCallBack refreshes the list when
		// it closes.
		String tipMsg = ResManager.loadKDString("同步账单中心数据",
				"SimIsomerismBillData_3", "imc-sim-webapi", new Object[]{});
		ViewUtil.openDialog(this, tipMsg, null, "sim_get_bill_data",
				"openGetBillData");
	}



	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// The two open actions refresh unconditionally. Fill-in and cancel refresh and show
		// success only when the dialog returned data, so closing it without data does nothing.
		IListView listView = (IListView)this.getView();

		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();

		if("openGetBillData".equals(actionId)){
			listView.refresh();
			// 礼品小票
		} else if("creategiftreceipt".equals(actionId)){
			this.getView().invokeOperation("refresh");
			// 回填发票
		} else if("addRelateInvoice".equals(actionId) && returnData != null){
			this.getView().invokeOperation("refresh");
			this.getView().showSuccessNotification(ResManager.loadKDString("确认回填发票成功。",
					"SimIsomerismBillData_22","imc-sim-webapi",new Object[]{}));
			// 取消回填
		} else if("cancelRelateInvoice".equals(actionId) && returnData != null){
			this.getView().invokeOperation("refresh");
			this.getView().showSuccessNotification(ResManager.loadKDString("取消回填成功。",
					"SimIsomerismBillData_23","imc-sim-webapi",new Object[]{}));
		}
	}


	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Both handled fields cancel the default hyperlink handling and open their own form
		// instead.
		if("invoiceno".equals(args.getFieldName())){
			args.setCancel(true);
			BillList billList = this.getView().getControl("billlistap");
			ListSelectedRow row = billList.getCurrentSelectedRowInfo();
			Object pkId = row.getPrimaryKeyValue();
			if(pkId == null || "".equals(pkId)){
				String tipMsg = ResManager.loadKDString("当前账单中心的数据不存在。",
						"SimIsomerismBillData_5","imc-sim-webapi",new Object[]{});
				throw new KDBizException(tipMsg);
			}
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "sim_isomerism_bill_data");

			if(dynamicObject == null){
				String tipMsg = ResManager.loadKDString("当前账单中心的数据不存在。",
						"SimIsomerismBillData_5","imc-sim-webapi",new Object[]{});
				throw new KDBizException(tipMsg);
			}
			// The entry key identifies the clicked invoice row. It is compared with each entry id
			// through equals, so it matches only when it is a Long with the same value.
			Object entryPkId = row.getEntryPrimaryKeyValue();

			if(entryPkId == null || "".equals(entryPkId)){
				String tipMsg = ResManager.loadKDString("当前发票数据不存在。",
						"SimIsomerismBillData_6","imc-sim-webapi",new Object[]{});
				throw new KDBizException(tipMsg);
			}

			DynamicObjectCollection invoiceCollection =
					dynamicObject.getDynamicObjectCollection("invoice");
			for (DynamicObject invoiceItemObject : invoiceCollection) {
				Long invoiceItemId = invoiceItemObject.getLong("id");
				// 找到当前点击行对应的发票分录
				if(entryPkId.equals(invoiceItemId)){
					String invoiceNo = invoiceItemObject.getString("invoiceno");
					// The invoice is looked up in "sim_vatinvoice" by invoice number alone, and
					// its id is passed to the "sim_invoice_show" dialog.
					QFilter qFilter = new QFilter("invoiceno","=",invoiceNo);
					DynamicObject invoiceObject = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", new QFilter[]{qFilter});
					if(invoiceObject == null){
						String tipMsg = ResManager.loadKDString("当前发票数据不存在。",
								"SimIsomerismBillData_6","imc-sim-webapi",new Object[]{});
						throw new KDBizException(tipMsg);
					}
					long invoiceId = invoiceObject.getLong("id");
					Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
					map.put("id", invoiceId);
					// A null action ID means closedCallBack gets nothing to match for this dialog.
					ViewUtil.openDialog(this, map, "sim_invoice_show", null);
					break;
				}
			}
		} else if("giftstatus".equals(args.getFieldName())){
			args.setCancel(true);
			BillList billList = getView().getControl("billlistap");
			ListSelectedRow row = billList.getCurrentSelectedRowInfo();
			Object pkId = row.getPrimaryKeyValue();
			// Finds the gift receipt linked to this bill through billcenterid. When none exists,
			// the click does nothing.
			DynamicObject giftReceipt = QueryServiceHelper.queryOne("sim_gift_receipt", "id", new QFilter("billcenterid", "=", pkId).toArray());
			if (giftReceipt != null) {
				long giftReceiptId = giftReceipt.getLong("id");
				// 设置参数
				BillShowParameter listParam = new BillShowParameter();
				// 设置单据状态为查看态
				listParam.setStatus(OperationStatus.VIEW);
				// 设置在新页签中打开
				listParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				// 要打开的窗体ID
				listParam.setFormId("sim_gift_receipt");
				// 设置页面ID
				listParam.setPageId(this.getView().getPageId() + giftReceiptId);
				// 设置主键
				listParam.setPkId(giftReceiptId);
				// 在页面上弹出窗体
				getView().showForm(listParam);
			}
		}
	}




}
