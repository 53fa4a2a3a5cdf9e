/*
 * Generic reply wrapper. success and errcode report the outcome, description carries the message,
 * and data holds the typed payload.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 数电接口应答：errcode 为 0000 时成功
 */
public class AllEleResponseDTO<T> {

    private Boolean success;

    private String errcode;

    private String description;

    private T data;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    /**
     * Nothing here ties success to errcode. success is a separate Boolean that may be null even
     * when errcode is "0000".
     */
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
     * The payload's type is fixed by T. For example, AllEleResponseDTO<AllEleLoginResponseDTO>
     * returns login results here.
     */
    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
