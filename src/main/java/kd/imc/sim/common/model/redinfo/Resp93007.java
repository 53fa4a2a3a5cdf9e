/*
 * Top-level payload of the 93007 red information form download: a total record count and the list
 * of forms, each of which holds its own line items.
 */
package kd.imc.sim.common.model.redinfo;

import java.util.List;

/**
 * 红字信息表下载返回（93007）：总记录数和红字信息表
 */
public class Resp93007 {

    private int zjls;
    private List<Resp93007Hzxxb> hzxxb;

    public int getZjls() {
        return zjls;
    }

    public void setZjls(int zjls) {
        this.zjls = zjls;
    }

    public List<Resp93007Hzxxb> getHzxxb() {
        return hzxxb;
    }

    public void setHzxxb(List<Resp93007Hzxxb> hzxxb) {
        this.hzxxb = hzxxb;
    }
}
