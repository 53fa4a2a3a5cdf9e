package kd.imc.sim.common.constant;

/**
 * 销项公共常量
 */
public class SimCommonConstant {

    /** 提示信息显示时长（毫秒） */
    public static final Integer SHOW_TIME = 3000;
}
