/*
 * Collects the inputs for an invoice preview request: the bill numbers to preview, the
 * organisation code, and three options. The options stay as Strings and are never parsed here, so
 * their documented values and defaults must be applied by whoever reads them.
 */
package kd.imc.bdm.common.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * 开票预览请求
 */
public class BillPreviewVo {

    /** 开票申请单编号 */
    private List<String> billNo = new ArrayList<>();

    /** 组织编码 */
    private String orgCode;

    /** 是否自动合并明细（Y 是） */
    private String isAutoMergeDetail;

    /** 预览链接是否需要密码（Y/N，默认需要） */
    private String needPassword;

    /** 预览数据保存天数（1 到 90，默认 1） */
    private String saveDate;

    /**
     * The list starts as an empty ArrayList, so a new request can take add calls straight away;
     * setBillNo can still replace it with another list or with null.
     */
    public List<String> getBillNo() {
        return billNo;
    }

    public void setBillNo(List<String> billNo) {
        this.billNo = billNo;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getIsAutoMergeDetail() {
        return isAutoMergeDetail;
    }

    public void setIsAutoMergeDetail(String isAutoMergeDetail) {
        this.isAutoMergeDetail = isAutoMergeDetail;
    }

    public String getNeedPassword() {
        return needPassword;
    }

    public void setNeedPassword(String needPassword) {
        this.needPassword = needPassword;
    }

    /**
     * The documented range of 1 to 90 and the default of 1 are not enforced here, so a value such
     * as "0" or "abc" is stored unchanged.
     */
    public String getSaveDate() {
        return saveDate;
    }

    public void setSaveDate(String saveDate) {
        this.saveDate = saveDate;
    }
}
