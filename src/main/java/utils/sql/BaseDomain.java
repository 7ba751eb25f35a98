package utils.sql;

import javax.persistence.MappedSuperclass;

/**
 * Base of the entities: isDelete true marks a deleted row, null or false one that is not.
 */
@MappedSuperclass
public class BaseDomain {
    private Boolean isDelete;

    public Boolean getIsDelete() {
        return isDelete;
    }

    public void setIsDelete(Boolean isDelete) {
        this.isDelete = isDelete;
    }
}
