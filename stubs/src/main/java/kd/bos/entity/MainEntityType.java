// Stand-in for the platform's MainEntityType: the type of a bill or base data, read from the stand-in
// metadata.
package kd.bos.entity;

public class MainEntityType extends EntityType implements Cloneable {
    private static final long serialVersionUID = 1L;
    private String inheritPath = "";
    private String appId;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getInheritPath() {
        return inheritPath;
    }

    public void setInheritPath(String inheritPath) {
        this.inheritPath = inheritPath == null ? "" : inheritPath;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
