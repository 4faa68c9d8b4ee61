// Stand-in for the platform's GroupbyDataSet: a group by, finished into a DataSet.
package kd.bos.algo;

public interface GroupbyDataSet {
    DataSet finish();
}
