/*
 * Works out an enterprise's invoicing channel from the channel field of its
 * bdm_enterprise_baseinfo record, looked up by tax number. Each check runs a fresh query. An
 * unknown tax number gives a null channel, so every check returns false.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 企业（bdm_enterprise_baseinfo）的开票通道：channel 为 lqpt（乐企直连）、leqiCombine（乐企联用），
 * 其余（空或 rpa）走电子税局 RPA 通道
 */
public class EnterpriseHelper {

    public static final String CHANNEL_LQPT = "lqpt";

    public static final String CHANNEL_LEQI_COMBINE = "leqiCombine";

    /** 乐企通道（直连或联用） */
    public static boolean isLqptChannel(String taxNo) {
        String channel = getChannel(taxNo);
        // True for both lqpt and leqiCombine; the two narrower checks below tell them apart.
        return CHANNEL_LQPT.equals(channel) || CHANNEL_LEQI_COMBINE.equals(channel);
    }

    /** 乐企直连通道 */
    public static boolean isDirectLqptChannel(String taxNo) {
        return CHANNEL_LQPT.equals(getChannel(taxNo));
    }

    /** 乐企联用通道 */
    public static boolean isLeqiCombineChannel(String taxNo) {
        return CHANNEL_LEQI_COMBINE.equals(getChannel(taxNo));
    }

    private static String getChannel(String taxNo) {
        DynamicObject ep = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "channel",
                new QFilter("number", "=", taxNo).toArray());
        return ep == null ? null : ep.getString("channel");
    }
}
