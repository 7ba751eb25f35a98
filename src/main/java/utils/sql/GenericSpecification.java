/*
 * Builds a JPA criteria predicate from the property values of an example bean. toPredicate resets
 * its lists, lets a subclass add its own conditions through customPredicate and addExpression,
 * then reads the example by reflection. Names listed in notNullFeilds get IS NOT NULL and maps in
 * inFeildList get IN. Each entity attribute with a same-named property gets equality, or a range
 * from companion properties ending in Lower and Herghter; isDelete gets a not-deleted filter.
 * Fields recorded by addExpression skip these automatic rules, and all conditions are joined with
 * AND.
 */
package utils.sql;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.metamodel.Attribute;

import org.springframework.data.jpa.domain.Specification;

import utils.Lang;

public class GenericSpecification<T> implements Specification {
    public final String KEYWORD_LOWER = "Lower";
    /**
     * Upper-bound suffix used exactly as spelled: attribute price pairs with priceHerghter.
     */
    public final String KEYWORD_HEIGHTER = "Herghter";
    protected T example;

    private List<String> customedField = new ArrayList<>();
    /**
     * Both lists belong to the instance and are reset by each toPredicate call, so calls on one
     * instance must not overlap.
     */
    private List<Predicate> predicateList = new ArrayList<>();

    public GenericSpecification(T example) {
        this.example = example;
    }

    @Override
    public Predicate toPredicate(Root root, CriteriaQuery query, CriteriaBuilder cb) {
        // Each call builds on its own root, e.g. the content and the count query of one page.
        predicateList.clear();
        customedField.clear();

        // The hook runs after the reset and before the automatic rules, so its predicates stay in
        // the list and the fields it registers are skipped below.
        customPredicate(root, query, cb);

        Set<Attribute> attrSet = root.getModel().getAttributes();
        BeanInfo beanInfo = null;
        try {
            beanInfo = Introspector.getBeanInfo(example.getClass());
            PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
            PropertyDescriptor propDesc = Lang.findInBeanList(propertyDescriptors, "name", "notNullFeilds");
            //处理notNullFeilds
            if (!customedField.contains("notNullFeilds") && !Lang.isEmpty(propDesc)) {
                Method getterMethod = propDesc.getReadMethod();
                List notNullFeilds = (List) getterMethod.invoke(example);
                if (!Lang.isEmpty(notNullFeilds)) {
                    for (Object f : notNullFeilds) {
                        predicateList.add(cb.isNotNull(root.get(f.toString())));
                    }
                }
            }
            //处理inFeildList
            propDesc = Lang.findInBeanList(propertyDescriptors, "name", "inFeildList");
            if (!customedField.contains("inFeildList") && !Lang.isEmpty(propDesc)) {
                Method getterMethod = propDesc.getReadMethod();
                List<Map> inFeildList = (List<Map>) getterMethod.invoke(example);
                if (!Lang.isEmpty(inFeildList)) {
                    for (Map map : inFeildList) {
                        if (!Lang.isEmpty(map)) {
                            // Each map key is an entity attribute name and its value, a collection,
                            // is passed to IN; empty values add no condition.
                            for (Object key : map.keySet()) {
                                String feildName = (String)key;
                                if (!Lang.isEmpty(map.get(key))) {
                                    predicateList.add(root.get(feildName).in((Collection<?>) map.get(key)));
                                }
                            }
                        }
                    }
                }
            }
            //处理其他字段
            for (Attribute attribute : attrSet) {
                String fieldName = attribute.getName(); // 这里取属性名称

                propDesc = Lang.findInBeanList(propertyDescriptors, "name", fieldName);
                PropertyDescriptor propDescLower = Lang.findInBeanList(propertyDescriptors, "name",  fieldName + KEYWORD_LOWER);
                PropertyDescriptor propDescHeighter = Lang.findInBeanList(propertyDescriptors, "name", fieldName + KEYWORD_HEIGHTER);

                // Attributes with no matching property on the example, or already handled by the
                // hook, add nothing.
                if (!customedField.contains(fieldName) && !Lang.isEmpty(propDesc)) {  // 当example有该属性时
                    Method getterMethod = propDesc.getReadMethod();
                    Object prop = getterMethod == null ? null : getterMethod.invoke(example);

                    // An empty isDelete keeps only rows whose isDelete is null or false; a
                    // non-empty value adds no isDelete condition, so rows in either state match.
                    if (fieldName.equals("isDelete")) {//默认过滤删除数据
                        if (Lang.isEmpty(prop)) { // getter为空，设置为false
                            predicateList.add(cb.or(cb.isNull(root.get("isDelete")), cb.equal(root.get("isDelete"), false)));
                        }
                    } else if (propDescLower == null && propDescHeighter == null) {//无范围字段时按相等匹配
                        if (!Lang.isEmpty(prop)) { // 如果当前field不为空
                            predicateList.add(cb.equal(root.get(fieldName), prop));
                        }
                    } else {
                        // 处理范围
                        Object heighterProp = propDescHeighter == null ? null : propDescHeighter.getReadMethod().invoke(example);
                        Object lowerProp = propDescLower == null ? null : propDescLower.getReadMethod().invoke(example);
                        if (!customedField.contains(fieldName)) {
                            Predicate expStart = cb.greaterThanOrEqualTo(root.get(fieldName), (Comparable)lowerProp);
                            Predicate expEnd = cb.lessThanOrEqualTo(root.get(fieldName), (Comparable)heighterProp);
                            if (Lang.isEmpty(lowerProp) && Lang.isEmpty(heighterProp)) {
                                // With no lower bound and no upper bound, this field adds no
                                // condition.
                                continue;
                            }
                            Predicate expCombimed = null;
                            // Example: priceLower 10 and priceHerghter 20 give 10 <= price <= 20;
                            // only priceLower 10 gives price >= 10; only an upper bound gives
                            // price <= it.
                            if (!Lang.isEmpty(lowerProp) && !Lang.isEmpty(heighterProp)) {
                                expCombimed = cb.and(expStart, expEnd);
                            } else {
                                if (!Lang.isEmpty(lowerProp)) {
                                    expCombimed = expStart;
                                }
                                if (!Lang.isEmpty(heighterProp)) {
                                    expCombimed = expEnd;
                                }
                            }
                            addExpression(fieldName, expCombimed);
                        }
                    }
                }
            }
        } catch (IntrospectionException e) {
            // After either kind of reflection failure the predicates gathered so far are still
            // returned; the second kind is dropped without any output.
            e.printStackTrace();
        } catch (InvocationTargetException | IllegalAccessException e) {
        }

        // With no predicates, cb.and of an empty array is a conjunction JPA treats as true, so
        // every row matches.
        return cb.and(predicateList.toArray(new Predicate[0]));
    }

    /**
     * 自定义Predicate时覆盖改方法 <br/> 该方法在执行不带排除model的and前调用
     *
     * @param root
     * @param query
     * @param cb
     */
    protected void customPredicate(Root root, CriteriaQuery query, CriteriaBuilder cb) {

    }

    /**
     * 添加查询表达式
     *
     * @param fieldName
     * @param predicate
     */
    protected GenericSpecification addExpression(String fieldName, Predicate predicate) {
        // Recording the name makes toPredicate skip its automatic rule for that field, or for
        // notNullFeilds and inFeildList when those names are passed.
        predicateList.add(predicate);
        customedField.add(fieldName);
        return this;
    }
}
