/*
 * Holds the outcome of sending to several mailboxes or phone numbers. Addresses are split between
 * successList and failList, flag sums them up and message carries text.
 */
package kd.imc.bdm.common.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * 群发（多个邮箱或手机号）结果：flag 为 1 全部成功、0 有失败，未发送时为空串
 */
public class MultiSendResponseDTO {

    /**
     * Starts as an empty string, so a result that was never sent is neither "1" nor "0" and needs
     * no null check.
     */
    private String flag = "";

    /**
     * Both lists start empty and the getters return them directly, so callers can add in place. A
     * setter may still replace either list, including with null.
     */
    private List<String> successList = new ArrayList<>();

    private List<String> failList = new ArrayList<>();

    private String message;

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public List<String> getSuccessList() {
        return successList;
    }

    public void setSuccessList(List<String> successList) {
        this.successList = successList;
    }

    public List<String> getFailList() {
        return failList;
    }

    public void setFailList(List<String> failList) {
        this.failList = failList;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
