/*
 * Holds the address, login name, password and data center for EAS callbacks as a mutable
 * Serializable bean. All four are plain strings that start null.
 */
package kd.imc.bdm.common.constant;

import java.io.Serializable;

/**
 * EAS 搁置/恢复回调配置
 */
public class EasCallBackConfigVo implements Serializable {

    private String url;

    private String userName;

    private String password;

    private String dataCenter;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Stores the value exactly as given, with no encoding or check.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public String getDataCenter() {
        return dataCenter;
    }

    public void setDataCenter(String dataCenter) {
        this.dataCenter = dataCenter;
    }
}
