/*
 * Paged reply of the fully digital interface. It repeats the outcome fields of AllEleResponseDTO,
 * holds one page of T in data, and gives totalElement, pageNo and pageSize for paging through the
 * rest.
 */
package kd.imc.bdm.common.dto.allele;

import java.util.List;

/**
 * 数电接口分页列表应答
 */
public class AllEleResponseListDTO<T> {

    private Boolean success;

    private String errcode;

    private String description;

    private Integer totalElement;

    private Integer pageNo;

    private Integer pageSize;

    private List<T> data;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The page count is not stored. It follows as totalElement divided by pageSize, rounded up: 45
     * elements at 20 per page give 3 pages. All three counts are Integer and may be null.
     */
    public Integer getTotalElement() {
        return totalElement;
    }

    public void setTotalElement(Integer totalElement) {
        this.totalElement = totalElement;
    }

    public Integer getPageNo() {
        return pageNo;
    }

    public void setPageNo(Integer pageNo) {
        this.pageNo = pageNo;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Holds only the rows of the current page, so data.size() can be smaller than totalElement.
     */
    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }
}
