package kd.bos.algo;

/** Stand-in for the platform's GroupbyDataSet: a group by, finished into a DataSet. */
public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    GroupbyDataSet count(String alias);

    DataSet finish();
}
