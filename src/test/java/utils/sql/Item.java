/*
 * JPA entity used as test data, with a generated id, a name and a price, and the isDelete flag
 * inherited from BaseDomain.
 */
package utils.sql;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class Item extends BaseDomain {
    @Id
    @GeneratedValue
    private Long id;
    private String name;
    private Integer price;

    /**
     * JPA needs a no-argument constructor to build entities from rows.
     */
    public Item() {
    }

    /**
     * isDelete may be null; the tests count such rows as not deleted.
     */
    public Item(String name, Integer price, Boolean isDelete) {
        this.name = name;
        this.price = price;
        setIsDelete(isDelete);
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getPrice() {
        return price;
    }

    public void setPrice(Integer price) {
        this.price = price;
    }
}
