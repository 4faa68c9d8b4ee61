// Stand-in for the platform's QueryImportBasedataEventArgs: the records found for imported reference values.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.BasedataItem;

public class QueryImportBasedataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<BasedataItem, List<Object>> searchResult = new LinkedHashMap<>();

    public QueryImportBasedataEventArgs(Object source) {
        super(source);
    }

    public Map<BasedataItem, List<Object>> getSearchResult() {
        return searchResult;
    }
}
