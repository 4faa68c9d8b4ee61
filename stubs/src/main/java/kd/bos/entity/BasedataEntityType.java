// Stand-in for the platform's BasedataEntityType: a main type with a number field, as its metadata names it.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    private static final long serialVersionUID = 1L;
    private final String numberProperty;

    public BasedataEntityType(String name, String numberProperty) {
        super(name);
        this.numberProperty = numberProperty;
    }

    public String getNumberProperty() {
        return numberProperty;
    }
}
