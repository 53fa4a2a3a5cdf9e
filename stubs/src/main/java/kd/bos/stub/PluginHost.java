// Part of the host stand-in (kd.bos): the host's part for a form, list, print or operation
// plug-in. It creates the plug-in on a stand-in view over the store (StubView: the form's bill or
// the list's selected rows), fires one event as the host would and answers what the view
// recorded, with the store rows the event added, changed or removed.
//
// The event file: {"plugin": class, "formId": form or entity, "pkId": the form's bill,
//   "values": {field: value} (set on the form's model), "selectedRows": [{"pk", "entryPk", "billNo"}]
//   (the list's selection; the first is its focused / clicked row), "selectRows": {grid: [rows]},
//   "event": name, and the event's arguments:
//   loadCustomData (print)                                       -
//   beforePackageData (list)                                     "pageData": [pk, ...] (default: all rows)
//   itemClick (list)                                             "itemKey"
//   beforeDoOperation / afterDoOperation (form, list)            "operateKey", "success", "successPkIds"
//   closedCallBack (form, list)                                  "actionId", "returnData"
//   billListHyperLinkClick (list)                                "fieldName"
//   click (form; only for a key the plug-in listens to)          "key"
//   beginOperationTransaction (operation plug-in, on the pks)    "operateKey"}
// A KDBizException thrown by the plug-in is what the host shows the user: it is answered as "error".
package kd.bos.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PluginHost {
    private PluginHost() {
    }

    /** Fires the event of the event file's JSON; answers what the view recorded. */
    public static JSONObject run(JSONObject ev) throws Exception {
        Object plugin = Class.forName(ev.getString("plugin")).getDeclaredConstructor().newInstance();
        String event = ev.getString("event");
        StubView view = new StubView(ev);
        JSONObject out = new JSONObject(true);
        out.put("plugin", ev.getString("plugin"));
        out.put("event", event);
        JSONObject before = JSON.parseObject(DataStore.dumpJson());
        try {
            fire(plugin, event, ev, view, out);
        } catch (KDBizException e) {
            out.put("error", e.getMessage());
        }
        kd.bos.threads.ThreadPools.awaitTasks();
        out.put("view", view.recorded);
        out.put("storeChanges", changes(before, JSON.parseObject(DataStore.dumpJson())));
        return out;
    }

    /** The rows the event added, changed or removed, by entity and id. */
    private static JSONObject changes(JSONObject before, JSONObject after) {
        JSONObject changes = new JSONObject(true);
        java.util.Set<String> entities = new java.util.LinkedHashSet<>(before.keySet());
        entities.addAll(after.keySet());
        for (String entity : entities) {
            Map<Object, Object> old = rowsById(before.getJSONArray(entity));
            Map<Object, Object> now = rowsById(after.getJSONArray(entity));
            JSONObject change = new JSONObject(true);
            List<Object> added = new ArrayList<>();
            List<Object> changed = new ArrayList<>();
            for (Map.Entry<Object, Object> row : now.entrySet()) {
                if (!old.containsKey(row.getKey())) {
                    added.add(row.getKey());
                } else if (!old.get(row.getKey()).equals(row.getValue())) {
                    changed.add(row.getKey());
                }
            }
            List<Object> removed = new ArrayList<>(old.keySet());
            removed.removeAll(now.keySet());
            if (!added.isEmpty()) {
                change.put("added", added);
            }
            if (!changed.isEmpty()) {
                change.put("changed", changed);
            }
            if (!removed.isEmpty()) {
                change.put("removed", removed);
            }
            if (!change.isEmpty()) {
                changes.put(entity, change);
            }
        }
        return changes;
    }

    private static Map<Object, Object> rowsById(JSONArray rows) {
        Map<Object, Object> map = new LinkedHashMap<>();
        if (rows != null) {
            for (int i = 0; i < rows.size(); i++) {
                map.put(rows.getJSONObject(i).get("id"), rows.getJSONObject(i));
            }
        }
        return map;
    }

    private static void fire(Object plugin, String event, JSONObject ev, StubView view, JSONObject out) {
        if (plugin instanceof AbstractPrintPlugin) {
            CustomDataLoadEvent e = new CustomDataLoadEvent(new CustomDataSource(ev.getString("formId"),
                    ev.get("pkId")));
            ((AbstractPrintPlugin) plugin).loadCustomData(e);
            List<Object> rows = new ArrayList<>();
            for (DataRowSet row : e.getCustomDataRows()) {
                Map<String, Object> plain = new LinkedHashMap<>();
                row.forEach((k, v) -> plain.put(k, v.getValue()));
                rows.add(plain);
            }
            out.put("customDataRows", rows);
            return;
        }
        if (plugin instanceof AbstractOperationServicePlugIn) {
            AbstractOperationServicePlugIn op = (AbstractOperationServicePlugIn) plugin;
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            op.onPreparePropertys(prepare);
            // Unlike the host, which loads only the fields that onPreparePropertys names, this
            // loads the bills whole, so the prepared field list has no effect. It also fires only
            // beginOperationTransaction on the plug-in, none of the other operation-service
            // events.
            DynamicObject[] bills = BusinessDataServiceHelper.load(view.getSelectedRows().getPrimaryKeyValues(),
                    new DynamicObjectType(ev.getString("formId")));
            op.beginOperationTransaction(new BeginOperationTransactionArgs(ev.getString("operateKey"), bills));
            out.put("dataEntities", Values.toPlain(new DynamicObjectCollection(null, null, Arrays.asList(bills)), true));
            return;
        }
        AbstractFormPlugin form = (AbstractFormPlugin) plugin;
        form.setView(view);
        form.registerListener(new EventObject(view));
        switch (event) {
            case "beforePackageData":
                DynamicObjectCollection page = new DynamicObjectCollection(
                        new DynamicObjectType(ev.getString("formId")), null);
                JSONArray pks = ev.getJSONArray("pageData");
                // Unlike the host's list, whose page data holds the list's columns for one page,
                // the page here holds whole copies of the stored bills, by default every row of
                // the entity.
                for (DynamicObject row : DataStore.find(ev.getString("formId"), null)) {
                    if (pks == null || pks.stream().anyMatch(pk -> Values.same(pk, row.getPkValue()))) {
                        page.add(DataStore.copy(row));
                    }
                }
                BeforePackageDataEvent pe = new BeforePackageDataEvent(view, page);
                ((AbstractListPlugin) form).beforePackageData(pe);
                out.put("pageData", Values.toPlain(pe.getPageData(), true));
                break;
            case "itemClick":
                ((AbstractListPlugin) form).itemClick(new ItemClickEvent(view, ev.getString("itemKey")));
                break;
            case "beforeDoOperation":
                FormOperate operate = new FormOperate(ev.getString("operateKey"), view, view.getSelectedRows());
                BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
                try {
                    form.beforeDoOperation(before);
                } finally {
                    out.put("cancel", before.isCancel());
                    if (operate.getOption().containsVariable("batchop_batchsize")) {
                        out.put("option.batchop_batchsize", operate.getOption().getVariableValue("batchop_batchsize"));
                    }
                }
                break;
            case "afterDoOperation":
                OperationResult result = new OperationResult();
                if (ev.containsKey("success") && !ev.getBooleanValue("success")) {
                    result.addError(ev.getString("operateKey") + " failed");
                }
                if (ev.getJSONArray("successPkIds") != null) {
                    result.getSuccessPkIds().addAll(ev.getJSONArray("successPkIds"));
                }
                form.afterDoOperation(new AfterDoOperationEventArgs(new Donothing(ev.getString("operateKey"), view,
                        view.getSelectedRows()), ev.getString("operateKey"), result));
                break;
            case "closedCallBack":
                form.closedCallBack(new ClosedCallBackEvent(view, ev.getString("actionId"), ev.get("returnData")));
                break;
            case "billListHyperLinkClick":
                HyperLinkClickArgs link = new HyperLinkClickArgs(ev.getString("fieldName"));
                ((AbstractListPlugin) form).billListHyperLinkClick(link);
                out.put("cancel", link.isCancel());
                break;
            case "click":
                if (form.getClickListeners().contains(ev.getString("key"))) {
                    form.click(new EventObject(new Control(ev.getString("key"))));
                }
                break;
            default:
                throw new IllegalArgumentException("unknown event " + event);
        }
        if (view.model.getDataEntity() != null && !"beforePackageData".equals(event)) {
            out.put("model", Values.toPlain(view.model.getDataEntity(), true));
        }
    }

    /** The stand-in form / list view: answers from the event file and the store, records what it is asked. */
    static final class StubView implements IListView {
        final JSONArray recorded = new JSONArray();
        final StubModel model;
        private final JSONObject ev;
        private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

        StubView(JSONObject ev) {
            this.ev = ev;
            JSONArray rows = ev.getJSONArray("selectedRows");
            if (rows != null) {
                for (int i = 0; i < rows.size(); i++) {
                    JSONObject r = rows.getJSONObject(i);
                    selectedRows.add(new ListSelectedRow(r.getLong("pk"), r.getLong("entryPk"), r.getString("billNo")));
                }
            }
            DynamicObject bill = null;
            if (ev.get("pkId") != null) {
                DynamicObject stored = DataStore.get(ev.getString("formId"), ev.get("pkId"));
                bill = stored == null ? null : DataStore.copy(stored);
            } else if (ev.getJSONObject("values") != null) {
                bill = new DynamicObject(new DynamicObjectType(ev.getString("formId")));
            }
            if (bill != null && ev.getJSONObject("values") != null) {
                for (Map.Entry<String, Object> e : ev.getJSONObject("values").entrySet()) {
                    Object v = e.getValue();
                    bill.set(e.getKey(), v instanceof String && Values.DATE.matcher((String) v).matches()
                            ? Values.date(v) : v);
                }
            }
            model = new StubModel(bill);
        }

        private void record(String what, Object value) {
            JSONObject item = new JSONObject(true);
            item.put(what, value);
            recorded.add(item);
        }

        @Override
        public IDataModel getModel() {
            return model;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends Control> T getControl(String key) {
            JSONObject grids = ev.getJSONObject("selectRows");
            if (grids != null && grids.containsKey(key)) {
                return (T) new EntryGrid(key, grids.getObject(key, int[].class));
            }
            if ("billlistap".equals(key)) {
                return (T) new BillList(key, selectedRows.isEmpty() ? null : selectedRows.get(0),
                        () -> record("billList.refresh", key), () -> record("billList.clearSelection", key));
            }
            return (T) new Control(key);
        }

        @Override
        public String getPageId() {
            return "page-" + ev.getString("formId");
        }

        @Override
        public void showForm(FormShowParameter p) {
            JSONObject form = new JSONObject(true);
            form.put("formId", p.getFormId());
            form.put("caption", p.getCaption());
            form.put("showType", p.getOpenStyle().getShowType());
            if (p instanceof BillShowParameter) {
                form.put("status", ((BillShowParameter) p).getStatus());
                form.put("pkId", ((BillShowParameter) p).getPkId());
            }
            form.put("pageId", p.getPageId());
            Map<String, Object> params = new LinkedHashMap<>();
            p.getCustomParams().forEach((k, v) -> params.put(k, plain(v)));
            form.put("customParams", params);
            form.put("closeCallBack", p.getCloseCallBack() == null ? null : p.getCloseCallBack().getActionId());
            record("showForm", form);
        }

        private static Object plain(Object v) {
            if (v instanceof DynamicObject[]) {
                List<Object> list = new ArrayList<>();
                for (DynamicObject o : (DynamicObject[]) v) {
                    list.add(Values.toPlain(o, true));
                }
                return list;
            }
            return v instanceof DynamicObject ? Values.toPlain(v, true) : JSON.toJSON(v);
        }

        @Override
        public void showErrorNotification(String message) {
            record("showErrorNotification", message);
        }

        @Override
        public void showSuccessNotification(String message) {
            record("showSuccessNotification", message);
        }

        @Override
        public void showTipNotification(String message) {
            record("showTipNotification", message);
        }

        @Override
        public void showTipNotification(String message, Integer showTime) {
            // The display time is ignored here, so the record holds only the message, the same as
            // the one-argument form. The host shows the tip for that time.
            record("showTipNotification", message);
        }

        @Override
        public void invokeOperation(String operateKey) {
            // Only recorded: unlike the host, the operation does not run, so none of its plug-ins
            // fire and the store does not change.
            record("invokeOperation", operateKey);
        }

        @Override
        public void returnDataToParent(Object data) {
            record("returnDataToParent", JSON.toJSON(data));
        }

        @Override
        public void close() {
            // Only recorded: the form stays open, and no close callback reaches a parent form as
            // it would on the host.
            record("close", ev.getString("formId"));
        }

        @Override
        public ListSelectedRowCollection getSelectedRows() {
            return selectedRows;
        }

        @Override
        public void refresh() {
            // Only recorded: no data is reloaded into the view.
            record("refresh", ev.getString("formId"));
        }
    }

    /** The stand-in data model: the form's bill. */
    static final class StubModel implements IDataModel {
        private final DynamicObject bill;

        StubModel(DynamicObject bill) {
            this.bill = bill;
        }

        @Override
        public DynamicObject getDataEntity() {
            return bill;
        }

        @Override
        public Object getValue(String key) {
            return bill.get(key);
        }

        @Override
        public DynamicObjectCollection getEntryEntity(String key) {
            return bill.getDynamicObjectCollection(key);
        }
    }
}
