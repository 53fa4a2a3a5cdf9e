/*
 * Outcome of a check: success or failure, a code and a description, plus optional data on success.
 * Instances come only from the static factories, and only the description can change afterwards.
 */
package kd.imc.sim.formplugin.openapi.check;

/**
 * 校验结果
 */
public class VerifyResult {

    private final boolean succeed;

    private final String code;

    private String desc;

    private VerifyResult(boolean succeed, String code, String desc) {
        this.succeed = succeed;
        this.code = code;
        this.desc = desc;
    }

    public static VerifyResult succeed() {
        // Success carries code "0000" and an empty description, both here and through
        // succeed(Object).
        return new VerifyResult(true, "0000", "");
    }

    public static VerifyResult error(String code, String desc) {
        return new VerifyResult(false, code, desc);
    }

    public boolean isSucceed() {
        return succeed;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    private Object data;

    /** 成功并带回数据 */
    public static VerifyResult succeed(Object data) {
        VerifyResult result = succeed();
        // data is assigned only here, so error results and plain success leave it null.
        result.data = data;
        return result;
    }

    public Object getData() {
        return data;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
