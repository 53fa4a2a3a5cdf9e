/*
 * Holds one real-estate operating-lease record as seven plain String properties. Each getter and
 * setter stores and returns the value as given, with no parsing, trimming or checks.
 * AllEInvoiceRequestDTO keeps one instance in estateLeaseInfo, but its estateLeaseItems list uses
 * AllEInvoiceEstateSaleInfo instead, so single and listed lease data have different shapes.
 */
package kd.imc.bdm.common.openapi.alle;

/**
 * 数电不动产经营租赁信息
 */
public class AllEInvoiceEstateLeaseInfo {

    /** 房屋产权证书/不动产权证号 */
    private String estateId;

    /** 不动产地址（省市区县） */
    private String simpleAddress;

    /** 详细地址 */
    private String detailAddress;

    /** 跨地市标志 */
    private String crossCitySign;

    /** 面积单位 */
    private String areaUnit;

    /** 租赁期起 yyyy-MM-dd */
    private String startLeaseDate;

    /** 租赁期止 yyyy-MM-dd */
    private String endLeaseDate;

    public String getEstateId() {
        return estateId;
    }

    public void setEstateId(String estateId) {
        this.estateId = estateId;
    }

    public String getSimpleAddress() {
        return simpleAddress;
    }

    public void setSimpleAddress(String simpleAddress) {
        this.simpleAddress = simpleAddress;
    }

    public String getDetailAddress() {
        return detailAddress;
    }

    public void setDetailAddress(String detailAddress) {
        this.detailAddress = detailAddress;
    }

    public String getCrossCitySign() {
        return crossCitySign;
    }

    public void setCrossCitySign(String crossCitySign) {
        this.crossCitySign = crossCitySign;
    }

    public String getAreaUnit() {
        return areaUnit;
    }

    public void setAreaUnit(String areaUnit) {
        this.areaUnit = areaUnit;
    }

    /**
     * The lease dates stay Strings: nothing converts them or checks that the start precedes the
     * end, so a malformed value or a reversed period is stored and returned unchanged.
     */
    public String getStartLeaseDate() {
        return startLeaseDate;
    }

    public void setStartLeaseDate(String startLeaseDate) {
        this.startLeaseDate = startLeaseDate;
    }

    public String getEndLeaseDate() {
        return endLeaseDate;
    }

    public void setEndLeaseDate(String endLeaseDate) {
        this.endLeaseDate = endLeaseDate;
    }
}
