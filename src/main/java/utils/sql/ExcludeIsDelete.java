package utils.sql;

import java.util.Iterator;
import java.util.List;

public class ExcludeIsDelete {

    /**
     * remove domains whose isDelete field is true (a null isDelete counts as not deleted)
     * @param domains
     * @return
     */
    public static List<BaseDomain> excludeIsDelete(List<BaseDomain> domains) {
        // Removes entries in place through the iterator, so the caller's list is changed and
        // returned as the same object.
        Iterator<BaseDomain> iterator = domains.iterator();
        while (iterator.hasNext()) {
            BaseDomain d = iterator.next();
            if (Boolean.TRUE.equals(d.getIsDelete())) {
                iterator.remove();
            }
        }
        return domains;
    }
}
