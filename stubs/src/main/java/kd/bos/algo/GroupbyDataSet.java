package kd.bos.algo;

/** Stand-in for the platform's GroupbyDataSet: a group by, finished into a DataSet. */
public interface GroupbyDataSet {
    DataSet finish();
}
