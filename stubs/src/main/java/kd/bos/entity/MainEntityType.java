package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Stand-in for the platform's MainEntityType: the type of a bill or base data, read from the stand-in metadata. */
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

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** Finds a property of the header, or of any entry and sub-entry below it. */
    public IDataEntityProperty findProperty(String name) {
        return kd.bos.stub.Meta.findProperty(this, name);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
