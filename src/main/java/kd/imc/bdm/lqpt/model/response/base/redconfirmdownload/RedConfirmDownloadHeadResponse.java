/*
 * One page of the red confirmation list reply: the total count, the paging values and the rows as
 * RedConfirmDownloadHeadItem. The paging fields match those of RedConfirmDownloadHeadRequest by
 * name.
 */
package kd.imc.bdm.lqpt.model.response.base.redconfirmdownload;

import java.util.List;

/**
 * 乐企红字确认单列表查询返回
 */
public class RedConfirmDownloadHeadResponse {

    /**
     * This is a boxed Integer, so it is null, not 0, when the reply carries no total.
     */
    private Integer total;
    private Integer pageNumber;
    private Integer pageSize;
    private List<RedConfirmDownloadHeadItem> list;

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Returns the stored list, which is null until set, so guard against null before iterating.
     */
    public List<RedConfirmDownloadHeadItem> getList() {
        return list;
    }

    public void setList(List<RedConfirmDownloadHeadItem> list) {
        this.list = list;
    }
}
