/*
 * Maintains invoice file records on the list page in two steps, each started from a date-range
 * dialog. "reupload_selecttime" runs updateStatus, which moves matching files from remote status
 * "1" to "2". "reupload_start" runs reUpload, which starts worker tasks. Through callThread and
 * excuteReUpload, these tasks send each status "2" file's local copy to the remote file service
 * again. Each file ends as "1" on success, back at "2" when the upload call reports failure, or
 * "3" on an exception. Both passes walk the range in four-hour issue-time windows. "reupload_stop"
 * sets a cache flag that the workers check before each file, and reUpload clears it when a new run
 * starts.
 */
package kd.imc.sim.formplugin.invoice;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bdm.common.helper.DownLoadCenterHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.service.AwsFpyService;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.HttpUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.SendMsgEmailService;

public class InvoiceFileListPlugin extends AbstractListPlugin {


    private static final Log LOGGER = LogFactory.getLog(InvoiceFileListPlugin.class);


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The two dialog-driven operations open the same time-selection form. The operation key
        // becomes the callback action id, so closedCallBack can tell which step to run.
        if ("reupload_selecttime".equals(afterDoOperationEventArgs.getOperateKey())) {
            this.showSelectTime(afterDoOperationEventArgs.getOperateKey());
        } else if ("reupload_start".equals(afterDoOperationEventArgs.getOperateKey())) {
            this.showSelectTime(afterDoOperationEventArgs.getOperateKey());
        } else if ("reupload_stop".equals(afterDoOperationEventArgs.getOperateKey())) {
            // Only sets the flag; running workers see it the next time they check isStop, before
            // the next file, and return.
            CacheHelper.put("sim_reload_stop","1",36000);

        }else if ("recreate".equals(afterDoOperationEventArgs.getOperateKey()) &&afterDoOperationEventArgs.getOperationResult().isSuccess() ) {
            //重新生成
            this.getView().invokeOperation("refresh");

        }

    }

    /**
     * Called before every file in callThread, so a stop request takes effect between files rather
     * than in the middle of an upload.
     */
    private boolean isStop(){
        String stop= CacheHelper.get("sim_reload_stop");
        if("1".equals(stop)){
            return true;
        }
        return false;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The returned JSON comes from the selection dialog. end_date is already the day after the
        // chosen end day, so callers treat it as an exclusive bound. A null result means the
        // dialog was closed without confirming, and nothing runs.
        if ("reupload_selecttime".equals(closedCallBackEvent.getActionId())) {
            JSONObject result = (JSONObject) closedCallBackEvent.getReturnData();
            if (result != null) {
                updateStatus(result.getDate("start_date"),result.getDate("end_date"),result.getString("filetype"));
            }

        } else if ("reupload_start".equals(closedCallBackEvent.getActionId())) {
            JSONObject result = (JSONObject) closedCallBackEvent.getReturnData();
            if (result != null) {
                reUpload(result.getDate("start_date"),result.getDate("end_date"),result.getString("filetype"));
            }
        }
    }

    private void reUpload(Date issueTimeStart, Date issueTimeEnd, String fileType) {
        // Removing the stop flag first keeps a stop from an earlier run from ending the new
        // workers at once.
        CacheHelper.remove("sim_reload_stop");
        String size = ImcConfigUtil.getValue("invoicefile_config", "retry_pool_size");
        int poolSize = 5;
        if (StringUtils.isNotBlank(size)) {
            // A non-numeric config value makes parseInt throw, so no worker is started. When the
            // value is blank or missing, five slots are used.
            poolSize = Integer.parseInt(size);
        }
        for (int thread = 0; thread < poolSize; thread++) {
            String lockKey = "InvoiceFileListPlugin_thread" + thread;
            // Each slot has its own lock key. A slot whose lock is held elsewhere is only logged
            // and gets no task. Every task that starts scans the same full range; files are kept
            // from being uploaded twice by the per-id lock and the status recheck in
            // excuteReUpload.
            try (DLock lock = DLock.create(lockKey, "InvoiceFileListPluginlocak")) {
                if (lock.tryLock()) {
                    ThreadPools.executeOnceIncludeRequestContext("InvoiceFileListPluginThread", () -> {
                        LOGGER.info("重新上传文件thread start");
                        callThread(issueTimeStart,issueTimeEnd,fileType);
                        LOGGER.info("重新上传文件thread finish");
                    });
                } else {
                    LOGGER.info("重新上传文件ulock{}", lockKey);
                }
            }

        }
        LOGGER.info("重新上传文件结束");
    }


    private void showSelectTime(String operate) {
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("operate", operate);
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("sim_vatinvoice_file_time");
        CloseCallBack closeCallBack = new CloseCallBack(this, operate);
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }


    /**
     * Selects files with remote status "2" and channel "lqpt", limited to the given types when any
     * are given, and re-uploads them one by one. The range is split into windows [current, current
     * + 4h). For example, a single chosen day gives 00:00 to next-day 00:00, which is six windows
     * ending at 04:00, 08:00 and so on.
     */
    private void callThread(Date issueTimeStart, Date issueTimeEnd, String fileType) {
        Date current = issueTimeStart;
        Date maxDate = issueTimeEnd;
        QFilter qFilter1 = new QFilter("remotefilestatus", "=", "2");
        if (StringUtils.isNotBlank(fileType)) {
            qFilter1.and("filetype", "in", fileType.split(","));
        }
        QFilter qFilter2 = new QFilter("issuechannel", "=", "lqpt");
        while (current.compareTo(maxDate) < 0) {
            Date endDate = DateUtils.addHour(current, 4);
            // Starting below every possible id means the first page of each window has no lower id
            // limit. Pages are ordered by id and capped at 5000 rows, so paging continues after
            // the last id seen.
            long lastId = Long.MIN_VALUE;
            while(true){
                QFilter qFilter3 = new QFilter("issuetime", ">=", current);
                QFilter qFilter4 = new QFilter("issuetime", "<", endDate);
                QFilter qFilter6 = new QFilter("id", ">", lastId);
                DynamicObject[] collect =BusinessDataServiceHelper.load("sim_vatinvoice_file",PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_file"), new QFilter[]{qFilter3, qFilter4,qFilter1,qFilter2,qFilter6},"id",5000);
                if(collect.length>0){
                    LOGGER.info("重新上传文件size{,{},{}",collect.length,DateUtils.format(current,"yyyy-MM-dd HH:mm:ss"), DateUtils.format(endDate,"yyyy-MM-dd HH:mm:ss"));
                    for (DynamicObject invoiceFile : collect) {
                        if(isStop()){
                            LOGGER.info("重新上传文件stop,{},{}", DateUtils.format(current,"yyyy-MM-dd HH:mm:ss"), DateUtils.format(endDate,"yyyy-MM-dd HH:mm:ss"));
                            return;
                        }
                        // A failure on one file is logged and the loop moves on, so one bad record
                        // does not end the worker.
                        try {
                            LOGGER.info("重新上传文件id:{},",invoiceFile.get("id"));
                            excuteReUpload(invoiceFile.getLong("id"));
                        } catch (Exception e) {
                            LOGGER.error(e);
                        }
                    }
                    // A full batch of 5000 means more may remain, so the same window is queried
                    // again, starting after the last id of this batch.
                    if(collect.length>=5000){
                        lastId = collect[collect.length - 1].getLong("id");
                        continue;
                    }
                }
                break;
            }
            // Windows step forward exactly four hours. Ranges from the dialog cover whole days, so
            // the last window ends exactly at maxDate.
            current = endDate;

        }

    }



    /**
     * Marks every status "1" file of the given types and channel "lqpt" in the range as status
     * "2", making it a candidate for the re-upload pass. A single global lock lets only one
     * marking run proceed; a concurrent request just logs and returns.
     */
    private void updateStatus(Date issueTimeStart, Date issueTimeEnd, String fileType) {
        try (DLock lock = DLock.create("InvoiceFileListPluginUpstatus", "InvoiceFileListPluginid")) {
            //流控
            if(lock.tryLock()){
                // The key combines the start and end days in yyyyMMdd form with the file type
                // list, so a repeat request for the same days and types is skipped while the cache
                // entry lasts. The replacements strip spaces, colons and dashes from the combined
                // string.
                String cacheKey = "filedate"+DateUtils.format(issueTimeStart,"yyyyMMdd")+DateUtils.format(issueTimeEnd,"yyyyMMdd")+fileType;
                cacheKey = cacheKey.replaceAll(" ", "").replaceAll(":", "").replaceAll("-","");
                LOGGER.info("cacheKey:{} ",cacheKey);
                if(org.apache.commons.lang.StringUtils.isNotBlank(CacheHelper.get(cacheKey))){
                    LOGGER.info("cacheValue:{} ",CacheHelper.get(cacheKey));
                    return ;
                }

                Date current = issueTimeStart;
                Date maxDate = issueTimeEnd;
                QFilter qFilter1 = new QFilter("remotefilestatus", "=", "1");
                QFilter qFilter2 = new QFilter("issuechannel", "=", "lqpt");
                QFilter qFilter5 = new QFilter("filetype", "in",fileType.split(","));
                List<DynamicObject>  list = new ArrayList<>(10000);
                while (current.compareTo(maxDate) < 0) {
                    Date endDate = DateUtils.addHour(current, 4);
                    QFilter qFilter3 = new QFilter("issuetime", ">=", current);
                    QFilter qFilter4 = new QFilter("issuetime", "<", endDate);

                    // Only ids are queried. Each update object built below carries just the id and
                    // the new status, so the save writes the status change by id, one window at a
                    // time.
                    DynamicObjectCollection collect = QueryServiceHelper.query("sim_vatinvoice_file","id", new QFilter[]{qFilter3, qFilter4,qFilter1,qFilter2,qFilter5});
                    // The list is reused across windows and cleared each time, so a window's
                    // update never includes rows from an earlier window.
                    list.clear();
                    for (DynamicObject obj : collect) {
                        DynamicObject newObject=   BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice_file");
                        newObject.set("remotefilestatus", "2");
                        newObject.set("id",obj.get("id"));
                        list.add(newObject);
                    }
                    if(!list.isEmpty()){
                        SaveServiceHelper.update(list.toArray(new DynamicObject[0]));
                    }
                    current = endDate;

                }
                // The key is written only after every window has been processed. A run that fails
                // part-way leaves no key, and the same request can be made again.
                CacheHelper.put(cacheKey,"1",864000);
            }else{
                LOGGER.info("updateStatus lock");
            }
        }

    }


    private void excuteReUpload(Long id) {

        // The lock is per file id. When another worker already holds it, this call returns without
        // loading or changing the file.
        try (DLock lock = DLock.create("InvoiceFileListPluginidlock"+id, "InvoiceFileListPluginidlock")) {
            if (!lock.tryLock()) {
                return;
            }
            long l = System.currentTimeMillis();
            DynamicObject invoiceFile = BusinessDataServiceHelper.loadSingle(id, "sim_vatinvoice_file");
            // The file is reloaded and its status checked again, because the page it came from may
            // be stale. A file already moved away from "2" by another worker is skipped.
            if (!"2".equals(invoiceFile.get("remotefilestatus"))) {
                LOGGER.info("重新上传文件2:" + invoiceFile.getString("invoiceno"));
                return;
            }
            LOGGER.info("重新上传文件:" + invoiceFile.getString("invoiceno"));
            // The status is set to "1" up front. A file with no local URL is saved as "1" straight
            // away, with no upload attempt.
            invoiceFile.set("remotefilestatus", "1");
            if (StringUtils.isEmpty(invoiceFile.getString("localfileurl"))) {
                ImcSaveServiceHelper.update(invoiceFile);
                return;
            }
            try (InputStream inputStream = DownLoadCenterHelper.getLocalInputStream(invoiceFile.getString("localfileurl"))) {
                DynamicObject invoice = QueryServiceHelper.queryOne("sim_vatinvoice", "invoiceno,buyername,totalamount,issuetime", new QFilter("id", "=", invoiceFile.getLong("invoiceid")).toArray());
                String fileName = SendMsgEmailService.getFileName(invoice, "." + invoiceFile.getString("filetype"));
                // The last path segment of the current remote URL, for example "c.pdf" from
                // "a/b/c.pdf", is sent as the old file id for the upload.
                String oldFileFd=getLastStr(invoiceFile.getString("remotefileurl"));
                if (!this.upload(getByte(inputStream), fileName,oldFileFd )) {
                    // A false return puts the file back to "2", so a later run of the re-upload
                    // pass picks it up again.
                    invoiceFile.set("remotefilestatus", "2");
                }
                LOGGER.info("重新上传文件time:{},{}" + invoiceFile.getString("invoiceno"), System.currentTimeMillis() - l);
            } catch (Exception e) {
                LOGGER.error("重新上传文件fail" + invoiceFile.getString("invoiceno"), e);
                // Any exception sets status "3". Neither callThread (which selects "2") nor
                // updateStatus (which selects "1") selects "3", so these files are left out of
                // later passes.
                invoiceFile.set("remotefilestatus", "3");
            }
            ImcSaveServiceHelper.update(invoiceFile);
        }
    }


    /**
     * 上传
     */
    public boolean upload(byte[] fileBytes, String fileName, String oldFileFd) {
        // Returns true when the upload call completes without throwing, and false after logging
        // any exception. It never throws to its caller.
        try {
            Map<String, String> AWSConfigMap = ImcConfigUtil.getValue("dim_imc_config_fpy");
            String clientId = ImcConfigUtil.getValue(AWSConfigMap, new String[]{"clientid", "dim_imc_config_fpy_clientid"});
            String clientSecret = ImcConfigUtil.getValue(AWSConfigMap, new String[]{"clientsecret", "dim_imc_config_fpy_clientsecret"});
            AwsFpyService awsFpyService = AwsFpyService.newInstance();
            String accessToken = awsFpyService.getAccessToken(clientId, clientSecret);
            // The access token and the GCM encryption type are passed as query parameters. The
            // file and form fields are sent in a multipart request through the configured proxy.
            String url = awsFpyService.getBaseUrl() + "/doc/api/file/upload/temp" + "?access_token=" + accessToken + "&encry_type=" + "GCM";
            String proxy = awsFpyService.getProxy();
            HashMap<String, String> headers = new HashMap<>();
            headers.put("client-platform", "common");
            LOGGER.info(String.format("上传S3开始，请求地址:[%s]", awsFpyService.getBaseUrl() + "/doc/api/file/upload/temp"));
            Map<String, String> body = new HashMap<>(10);
            body.put("clientId", clientId);
            body.put("delayDelMinuteTime", "0");
            // The snapshot flag is sent only when ".pdf" appears anywhere in the file name.
            if (fileName.contains(".pdf")) {
                body.put("snapshotFlag", "true");
            }
            body.put("oldFileFd", oldFileFd);
            body.put("appGroup", "imc");
            HttpUtil.uploadFile2S3(url, proxy, new ByteArrayInputStream(fileBytes), fileName, headers, body);
            return true;
        } catch (Exception e) {
            LOGGER.error(String.format("上传S3失，发票数据[%s]", fileName), e);
            return false;
        }
    }


    /**
     * 流转为字节
     */
    public static byte[] getByte(InputStream inputStream) {
        // Copies the stream in 1024-byte chunks until read returns -1. The input stream is left
        // open for the caller to close, as excuteReUpload does with try-with-resources. Returns
        // null after logging an IOException.
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            int len = 0;
            byte[] buffer = new byte[1024];
            while ((len = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();
        } catch (IOException e) {
            LOGGER.error(e);
            return null;
        }
    }

    /**
     * 取最后一个字符串
     */
    private String getLastStr(String originalString) {
        // Returns the text after the last '/'. A string with no '/' is returned whole, and a
        // trailing '/' gives an empty string.
        int lastIndex = originalString.lastIndexOf('/');
        String result = originalString;
        if (lastIndex != -1) {
            result = originalString.substring(lastIndex + 1);
        }
        return result;
    }


}
