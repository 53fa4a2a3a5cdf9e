package kd.imc.bdm.common.constant.allele;

/**
 * 数电电子税局登录方式（登录检测返回的 loginType）
 */
public class AllEleLonType {

    /**
     * 自动登录：账号已保持登录，可直接开票
     */
    public static final Integer AUTO_LOGIN = 1;
}
