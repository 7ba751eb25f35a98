/*
 * Checks that excludeIsDelete drops domains whose isDelete is true and keeps those with false or
 * null, in their original order.
 */
package utils.sql;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ExcludeIsDeleteTest {

    private static BaseDomain domain(Boolean isDelete) {
        BaseDomain domain = new BaseDomain();
        domain.setIsDelete(isDelete);
        return domain;
    }

    @Test
    public void removesOnlyTheDeletedDomains() {
        BaseDomain kept = domain(false);
        BaseDomain unset = domain(null);
        // The list is copied into an ArrayList because Arrays.asList alone is fixed-size.
        List<BaseDomain> domains = new ArrayList<>(Arrays.asList(domain(true), kept, unset));
        assertEquals(Arrays.asList(kept, unset), ExcludeIsDelete.excludeIsDelete(domains));
    }
}
