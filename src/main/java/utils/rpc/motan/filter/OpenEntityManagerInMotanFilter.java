/*
 * Motan RPC filter that keeps a JPA EntityManager open for a call made outside a servlet request.
 * It finds the EntityManagerFactory in the Spring context and, if none is bound to the thread,
 * binds a new EntityManager through TransactionSynchronizationManager. It then runs the call and
 * afterwards unbinds the holder and closes the manager. Two thread-locals record whether the
 * thread is already inside this filter and whether this filter created the bound manager. Calls
 * within a servlet request, nested calls and calls where no factory is found pass straight
 * through.
 */
package utils.rpc.motan.filter;

import com.weibo.api.motan.core.extension.Activation;
import com.weibo.api.motan.core.extension.SpiMeta;
import com.weibo.api.motan.filter.Filter;
import com.weibo.api.motan.rpc.Caller;
import com.weibo.api.motan.rpc.Request;
import com.weibo.api.motan.rpc.Response;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.orm.jpa.EntityManagerFactoryUtils;
import org.springframework.orm.jpa.EntityManagerHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import utils.Lang;
import utils.spring.ApplicationContextProvider;

@SpiMeta(name = "openjpasession")
@Activation(sequence = 100)
public class OpenEntityManagerInMotanFilter implements Filter {

    private Logger logger = LoggerFactory.getLogger(OpenEntityManagerInMotanFilter.class);

    public static final String DEFAULT_ENTITY_MANAGER_FACTORY_BEAN_NAME = "entityManagerFactory";

    private String entityManagerFactoryBeanName;

    private String persistenceUnitName;

    private volatile EntityManagerFactory entityManagerFactory;

    /**
     * Set the bean name of the EntityManagerFactory to fetch from Spring's root application context.
     * <p>
     * Default is "entityManagerFactory".
     * 
     * @see #DEFAULT_ENTITY_MANAGER_FACTORY_BEAN_NAME
     */
    public void setEntityManagerFactoryBeanName(String entityManagerFactoryBeanName) {
        this.entityManagerFactoryBeanName = entityManagerFactoryBeanName;
    }

    /**
     * Return the bean name of the EntityManagerFactory to fetch from Spring's root application context.
     */
    protected String getEntityManagerFactoryBeanName() {
        return this.entityManagerFactoryBeanName;
    }

    /**
     * Set the name of the persistence unit to access the EntityManagerFactory for.
     * <p>
     * This is only necessary when more than one JPA unit is available, or if not relying on a default EntityManagerFactory.
     * Else, this property just needs to match the "unitName" attribute in {@code persistence.xml}. As an alternative to
     * using this property, you can also specify the name of a Spring-managed EntityManagerFactory bean, effectively
     * overruling a specfied unit name.
     * 
     * @see #setEntityManagerFactoryBeanName
     */
    public void setPersistenceUnitName(String persistenceUnitName) {
        this.persistenceUnitName = persistenceUnitName;
    }

    /**
     * Return the name of the persistence unit to access the EntityManagerFactory for.
     */
    protected String getPersistenceUnitName() {
        return this.persistenceUnitName;
    }

    /**
     * Lookup order is the explicit bean name, then the default bean "entityManagerFactory" when no
     * unit name is set and that bean exists, and otherwise Spring's search by unit name.
     */
    protected EntityManagerFactory lookupEntityManagerFactory() {

        String emfBeanName = getEntityManagerFactoryBeanName();
        String puName = getPersistenceUnitName();

        if (StringUtils.hasLength(emfBeanName)) {
            return ApplicationContextProvider.getApplicationContext().getBean(emfBeanName, EntityManagerFactory.class);
        } else if (!StringUtils.hasLength(puName)
                && ApplicationContextProvider.getApplicationContext().containsBean(DEFAULT_ENTITY_MANAGER_FACTORY_BEAN_NAME)) {
            return ApplicationContextProvider.getApplicationContext().getBean(DEFAULT_ENTITY_MANAGER_FACTORY_BEAN_NAME,
                    EntityManagerFactory.class);
        } else {
            return EntityManagerFactoryUtils.findEntityManagerFactory(ApplicationContextProvider.getApplicationContext(), puName);
        }

    }

    protected EntityManager createEntityManager(EntityManagerFactory emf) {
        return emf.createEntityManager();
    }

    /**
     * True while an outer invocation of this filter is running on this thread, so nested
     * invocations pass through without binding or closing.
     */
    private static ThreadLocal<Boolean> reentryFlag = new ThreadLocal<Boolean>();

    /**
     * Set by the outer invocation to tell closeManager whether the bound manager belongs to this
     * filter.
     */
    private static ThreadLocal<Boolean> entityManagerCreated = new ThreadLocal<Boolean>();

    public Response filter(Caller<?> caller, Request request) {

        // A call made on a thread bound to a servlet request is passed through untouched.
        if (RequestContextHolder.getRequestAttributes() != null) {
            HttpServletRequest httpServletRequest = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
            if (httpServletRequest != null) {
                return caller.call(request);
            }
        }

        if (reentryFlag.get() != null && reentryFlag.get()) {
            return caller.call(request);
        }

        EntityManagerFactory emf = null;
        try {
            // Any lookup failure is swallowed and handled as if no factory were found.
            emf = lookupEntityManagerFactory();
        } catch (Exception e) {

        }

        if (emf == null) {
            return caller.call(request);
        }

        try {
            // Nothing bound for this factory means this invocation creates the manager and owns
            // its closing.
            if (Lang.isEmpty(TransactionSynchronizationManager.getResource(emf))) {// 检查当前线程是否绑定了第一个EntityManager

                entityManagerCreated.set(true);
                EntityManager em = createEntityManager(emf);
                EntityManagerHolder emHolder = new EntityManagerHolder(em);

                TransactionSynchronizationManager.bindResource(emf, emHolder);

            } else {// 当前线程已绑定EntityManager，不由本过滤器创建

                entityManagerCreated.set(false);
            }
        } catch (PersistenceException ex) {
            // Creation failures are rethrown as Spring's data access exception.
            throw new DataAccessResourceFailureException("Could not create JPA EntityManager", ex);
        }

        try {
            // Both the normal and the throwing path reset the flag to false before finally, so the
            // outer invocation reaches closeManager either way.
            reentryFlag.set(true);
            Response response = caller.call(request);
            reentryFlag.set(false);
            return response;
        } catch (Throwable t) {
            reentryFlag.set(false);
            throw t;
        } finally {
            if (!reentryFlag.get()) {
                closeManager(emf);
            }
        }
    }

    /**
     * Unbinds whatever holder is bound for this factory, but closes the EntityManager only when
     * this filter created it.
     */
    private void closeManager(EntityManagerFactory emf) {
        if (!Lang.isEmpty(TransactionSynchronizationManager.getResource(emf))) {
            EntityManagerHolder emHolder = null;
            try {
                emHolder = (EntityManagerHolder) TransactionSynchronizationManager.unbindResource(emf);
            } catch (IllegalStateException e) {
                // An unbind failure is printed, and emHolder stays null.
                e.printStackTrace();
            }
            if (entityManagerCreated.get()) {
                try {
                    // Close failures are printed and swallowed so that the call's result or
                    // exception still propagates.
                    EntityManagerFactoryUtils.closeEntityManager(emHolder.getEntityManager());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }
}
