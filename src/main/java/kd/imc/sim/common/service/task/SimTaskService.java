/*
 * Records background tasks in sim_task and runs them on a thread pool. createTask saves or resets
 * a row and remembers its task number in this instance. start hands the remembered numbers to
 * worker threads and clears the list, so tasks must be created on the same instance before start
 * is called. Each worker reloads its task, runs it by type, and saves status 1 or 2 with a finish
 * time. The cross-region sync type queries the platform and replaces that task's batch in
 * sim_cross_region.
 */
package kd.imc.sim.common.service.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bdm.common.dto.allele.AllECrossCityTaxVerifyNoQueryDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;

/**
 * 异步任务（sim_task：taskno 任务号、md5code 参数摘要、tasktype 任务类型、params 参数 JSON、
 * status 0 执行中/1 成功/2 失败、errormsg 失败原因）。createTask 登记任务，start 把登记的任务交给线程池执行。
 */
public class SimTaskService {

    private static final Log LOGGER = LogFactory.getLog(SimTaskService.class);

    /** 任务类型：同步跨区域涉税事项 */
    public static final String TASK_SYNC_CROSS_REGION = "syncCr";

    /** 开票平台上跨区域涉税事项查询的操作路径 */
    public static final String CROSS_REGION_QUERY_PATH = "allele/cross-region-query";

    /**
     * Task numbers created on this instance and not yet started. createTask adds to this list and
     * start copies and clears it.
     */
    private final List<String> created = new ArrayList<>();

    /**
     * 登记任务：任务号已存在时重置为执行中并更新参数，否则新建
     */
    public void createTask(String taskNo, String md5code, String taskType, Map<String, Object> params) {
        // Loading by task number means re-creating the same number reuses the existing row.
        // createtime is set only for new rows.
        DynamicObject task = BusinessDataServiceHelper.loadSingle("sim_task", "",
                new QFilter("taskno", "=", taskNo).toArray());
        if (task == null) {
            task = BusinessDataServiceHelper.newDynamicObject("sim_task");
            task.set("taskno", taskNo);
            task.set("createtime", new Date());
        }
        task.set("md5code", md5code);
        task.set("tasktype", taskType);
        task.set("params", JSON.toJSONString(params));
        // Status and error text are reset even on an existing row. finishtime keeps its old value
        // until the task finishes again.
        task.set("status", "0");
        task.set("errormsg", "");
        ImcSaveServiceHelper.save(task);
        // A number created twice is listed twice, so start runs it twice.
        created.add(taskNo);
    }

    /**
     * 以 threadCount 个线程执行本服务登记的任务
     */
    public void start(int threadCount) {
        // Copy then clear, so tasks created after this call wait for the next start.
        List<String> taskNos = new ArrayList<>(created);
        created.clear();
        // A zero or negative threadCount still uses one worker.
        int size = Math.max(threadCount, 1);
        for (int i = 0; i < size; i++) {
            final int worker = i;
            ThreadPools.executeOnceIncludeRequestContext("imc_sim_task", () -> {
                // Worker i takes tasks i, i+size, i+2*size and so on. With size 3 and 7 tasks,
                // worker 0 runs 0, 3 and 6, worker 1 runs 1 and 4, and worker 2 runs 2 and 5.
                for (int j = worker; j < taskNos.size(); j += size) {
                    execute(taskNos.get(j));
                }
            });
        }
    }

    private void execute(String taskNo) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle("sim_task", "",
                new QFilter("taskno", "=", taskNo).toArray());
        // A task number no longer found in sim_task is skipped.
        if (task == null) {
            return;
        }
        try {
            // Task types other than the cross-region sync do nothing but are still marked
            // successful.
            if (TASK_SYNC_CROSS_REGION.equals(task.getString("tasktype"))) {
                syncCrossRegion(taskNo, JSON.parseObject(task.getString("params")));
            }
            task.set("status", "1");
            task.set("errormsg", "");
        } catch (Exception e) {
            LOGGER.error(String.format("任务[%s]执行失败", taskNo), e);
            task.set("status", "2");
            task.set("errormsg", e.getMessage());
        }
        task.set("finishtime", new Date());
        ImcSaveServiceHelper.save(task);
    }

    /**
     * 向电子税局查询跨区域涉税事项，结果以任务号为批次号（batchno）存入 sim_cross_region，替换该批次原有的结果
     */
    private void syncCrossRegion(String taskNo, JSONObject params) {
        String taxNo = params.getString("taxNo");
        // The request is a copy of the stored params plus the request path, so taxNo and every
        // other param are sent.
        JSONObject request = new JSONObject(params);
        request.put("request_path", CROSS_REGION_QUERY_PATH);
        AllEleResponseListDTO<AllECrossCityTaxVerifyNoQueryDTO> response = AllEleServiceHelper.doPostList(taxNo,
                request, AllECrossCityTaxVerifyNoQueryDTO.class);
        // Only an explicit TRUE counts as success. A null or false result fails the task with the
        // platform's description.
        if (!Boolean.TRUE.equals(response.getSuccess())) {
            throw new IllegalStateException(response.getDescription());
        }
        // Old rows for this batch are deleted only after a successful reply, so a failed query
        // leaves the previous results in place.
        DeleteServiceHelper.delete("sim_cross_region", new QFilter("batchno", "=", taskNo).toArray());
        List<DynamicObject> rows = new ArrayList<>();
        if (response.getData() != null) {
            for (AllECrossCityTaxVerifyNoQueryDTO item : response.getData()) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("sim_cross_region");
                row.set("batchno", taskNo);
                row.set("taxno", taxNo);
                row.set("crosscitytaxverifyno", item.getCrossCityTaxVerifyNo());
                row.set("projectname", item.getProjectName());
                row.set("crosscityareacode", item.getCrossCityAreaCode());
                row.set("crosscitystreet", item.getCrossCityStreet());
                row.set("crosscityaddress", item.getCrossCityAddress());
                row.set("taxvaliditystartdate", DateUtils.handleDate(item.getTaxValidityStartDate()));
                row.set("taxvalidityenddate", DateUtils.handleDate(item.getTaxValidityEndDate()));
                rows.add(row);
            }
        }
        // An empty result still leaves the batch cleared by the delete above.
        if (!rows.isEmpty()) {
            ImcSaveServiceHelper.save(rows);
        }
    }
}
