/*
 * Holds string codes for fully digital special business types: estate lease, building service,
 * estate sale, traveler transport and vehicle, plus VEHICHEVESSELSHIP with code 07.
 */
package kd.imc.sim.formplugin.openapi.constant;

/**
 * 全电业务类型
 */
public class AllESpecialType {
    /**
     *不动产出租
     */
    public static final String ESTATE_LEASE = "06";

    /**
     *建筑服务
     */
    public static final String BUILD = "03";

    /**
     *不动产销售
     */
    public static final String ESTATE_SALE = "05";
    /**
     *旅客运输服务
     */
    public static final String TRAVELER = "09";

    public static final String VEHICHEVESSELSHIP = "07";
    /**
     * 车辆
     */
    public static final String VEHICLE = "14";


}
