package kd.bos.algo;

/** Stand-in for the platform's algo Field: a column of a DataSet. */
public class Field {
    private final String name;

    public Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
