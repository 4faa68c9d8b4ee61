// Stand-in for the platform's OrgViewTypeEnum: org functions by their view type code (bos_org.orgfunctions).
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {
    /** 资金组织 */
    IS_BANKROLL("08");

    private final String viewType;

    OrgViewTypeEnum(String viewType) {
        this.viewType = viewType;
    }

    public String getViewType() {
        return viewType;
    }
}
