/*
 * Regenerates the layout files (XML, PDF, OFD) of invoice file records inside the operation's
 * transaction. It does nothing when the invoicefile_config setting retry_upload is "Y". Each file
 * record is matched to its full invoice through a per-call cache, and files whose invoice cannot
 * be found are skipped. RPA-channel files only have their local file fields reset. For a PDF, the
 * invoice's JPG file record is also regenerated and the invoice's snapshot URL is updated from it.
 * Changed invoices are saved first, then all touched file records.
 */
package kd.imc.sim.formplugin.invoice.op;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.FileType;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.allele.AllEleInvoiceFileHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @des 重新生成发票版式文件
 */
public class InvoiceFileRecreateOp extends AbstractOperationServicePlugIn {
    /**
     * Adds the keys PropertieUtil gives for sim_vatinvoice_file to the fields the operation loads,
     * because beginOperationTransaction reads issuechannel, filetype, invoiceno, callbacktype and
     * invoiceid from each record.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(PropertieUtil.addFieldKey("sim_vatinvoice_file"));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        String uploadService = ImcConfigUtil.getValue("invoicefile_config", "retry_upload");

        // Only the exact value "Y" skips regeneration; any other value, empty or missing,
        // continues.
        if (!StringUtils.isEmpty(uploadService) && "Y".equals(uploadService)) {
            return;
        }

        DynamicObject[] invoiceFiles = e.getDataEntities();
        List<DynamicObject> invoiceFileList = new ArrayList<>(invoiceFiles.length);
        // Holds only the invoices of non-RPA files. Because getInvoice hands back the cached
        // instance, an invoice with several files is held once and saved once.
        Set<DynamicObject> invoiceList = new HashSet<>(invoiceFiles.length);
        Map<Long, DynamicObject> invoiceMap = new HashMap<>(invoiceFiles.length);
        for (DynamicObject invoiceFile : invoiceFiles) {
            DynamicObject invoice = getInvoice(invoiceMap, invoiceFile);
            if (invoice == null) {
                continue;
            }
            // 如果开票渠道为rpa,直接置为空
            if ("rpa".equals(invoiceFile.getString("issuechannel"))) {
                // RPA files are not regenerated, and their invoice is not added to invoiceList, so
                // it is not saved.
                invoiceFile.set("localfileurl", "");
                invoiceFile.set("localfilestatus", "-1");
                invoiceFileList.add(invoiceFile);
            } else {
                invoiceList.add(invoice);
                String fileType = invoiceFile.getString("filetype");
                if (FileType.XML.getFileExtension().equals(fileType)) {
                    AllEleInvoiceFileHelper.createXml(invoice, invoiceFile);
                } else if (FileType.PDF.getFileExtension().equals(fileType)) {
                    // The JPG record is looked up by the same invoice number, and it is built from
                    // the PDF result. If either createPdf returns null or no JPG record exists,
                    // only the PDF record is saved.
                    Pair<String, String> pdf = AllEleInvoiceFileHelper.createPdf(invoice, invoiceFile);
                    DynamicObject jpgInvoiceFile = BusinessDataServiceHelper.loadSingle("sim_vatinvoice_file",
                            PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_file"),
                            new QFilter("invoiceno", "=", invoiceFile.getString("invoiceno"))
                                    .and("filetype", "=", FileType.JPG.getFileExtension()).toArray());
                    if (pdf != null && jpgInvoiceFile != null) {
                        AllEleInvoiceFileHelper.createJpg(invoice, jpgInvoiceFile, pdf);
                        // callbacktype is read from the PDF record, not the JPG one, to choose
                        // between the JPG's local and remote URL.
                        if ("local".equals(invoiceFile.getString("callbacktype"))) {
                            invoice.set("snapshoturl", jpgInvoiceFile.getString("localfileurl"));
                        } else {
                            invoice.set("snapshoturl", jpgInvoiceFile.getString("remotefileurl"));
                        }
                        invoiceFileList.add(jpgInvoiceFile);
                    }
                } else if (FileType.OFD.getFileExtension().equals(fileType)) {
                    AllEleInvoiceFileHelper.createOfd(invoice, invoiceFile);
                }
                // Added for every filetype, including types that match none of the branches above,
                // which are saved unchanged.
                invoiceFileList.add(invoiceFile);
            }

        }
        // 保存单据
        ImcSaveServiceHelper.save(invoiceList.toArray(new DynamicObject[0]));

        // 保存附件
        ImcSaveServiceHelper.save(invoiceFileList);
    }

    /**
     * Returns the full sim_vatinvoice for the file's invoiceid, or null. A first query loads only
     * the id to check that the invoice exists, and a second load fetches the whole object by its
     * primary key. Only found invoices are cached, so a missing id is queried again for each file
     * that refers to it.
     */
    private DynamicObject getInvoice(Map<Long, DynamicObject> invoiceMap, DynamicObject invoiceFile) {
        long invoiceId = invoiceFile.getLong("invoiceid");
        DynamicObject invoice = invoiceMap.get(invoiceId);
        if (invoice != null) {
            return invoice;
        }
        invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id",
                new QFilter("id", "=", invoiceId).toArray());
        if (invoice != null) {
            invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "sim_vatinvoice");
            invoiceMap.put(invoiceId, invoice);
        }
        return invoice;
    }
}
