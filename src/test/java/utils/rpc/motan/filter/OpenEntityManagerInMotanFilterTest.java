/*
 * Exports a Probe service and a referer to it over Motan's in-JVM protocol with a local registry,
 * both using the openjpasession filter. The tests then check which EntityManager the service sees
 * during a call. The service records whatever EntityManagerHolder is bound for the factory on its
 * thread. With nothing bound beforehand, one is bound for the call, then closed and unbound
 * afterward. An already-bound manager is used as is and left open. Inside an HTTP request nothing
 * is bound.
 */
package utils.rpc.motan.filter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.orm.jpa.EntityManagerHolder;
import org.springframework.test.context.junit4.SpringRunner;

import utils.TestApplication;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.weibo.api.motan.config.ProtocolConfig;
import com.weibo.api.motan.config.RefererConfig;
import com.weibo.api.motan.config.RegistryConfig;
import com.weibo.api.motan.config.ServiceConfig;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = TestApplication.class)
public class OpenEntityManagerInMotanFilterTest {

    /**
     * The single method gives the test a call to make through the referer.
     */
    public interface Probe {
        String inspect();
    }

    @Autowired
    EntityManagerFactory entityManagerFactory;

    /**
     * The service sets this during each call and the test reads it afterward; it is null when
     * nothing was bound.
     */
    private EntityManager bound;
    private ServiceConfig<Probe> service;
    private RefererConfig<Probe> referer;

    @Before
    public void exportAndRefer() {
        // Spring's test support puts a mock request on the thread; these calls are made outside one.
        RequestContextHolder.resetRequestAttributes();
        ProtocolConfig protocol = new ProtocolConfig();
        protocol.setId("injvm");
        protocol.setName("injvm");
        RegistryConfig registry = new RegistryConfig();
        registry.setRegProtocol("local");

        service = new ServiceConfig<>();
        service.setInterface(Probe.class);
        // The lambda implements Probe and reports the bound EntityManager through the bound field.
        service.setRef(() -> {
            EntityManagerHolder holder = (EntityManagerHolder) TransactionSynchronizationManager.getResource(entityManagerFactory);
            bound = holder == null ? null : holder.getEntityManager();
            return "inspected";
        });
        service.setProtocol(protocol);
        service.setRegistry(registry);
        service.setExport("injvm:0");
        // The filter is named on both the service and the referer so that it wraps the call.
        service.setFilter("openjpasession");
        service.export();

        referer = new RefererConfig<>();
        referer.setInterface(Probe.class);
        referer.setProtocol(protocol);
        referer.setRegistry(registry);
        referer.setFilter("openjpasession");
    }

    @After
    public void unexport() {
        // Both sides are torn down after each test, so the next export starts fresh.
        referer.destroy();
        service.unexport();
    }

    @Test
    public void bindsOneEntityManagerForTheCallAndClosesIt() {
        referer.getRef().inspect();
        assertNotNull(bound);
        // By the time the call has returned, the EntityManager is closed and nothing stays bound
        // on the thread.
        assertFalse(bound.isOpen());
        assertNull(TransactionSynchronizationManager.getResource(entityManagerFactory));
    }

    @Test
    public void leavesAnEntityManagerThatIsAlreadyBoundOpen() {
        EntityManager own = entityManagerFactory.createEntityManager();
        // The EntityManager is bound before the call, so the service must receive this same one
        // and it must stay open.
        TransactionSynchronizationManager.bindResource(entityManagerFactory, new EntityManagerHolder(own));
        try {
            referer.getRef().inspect();
            assertSame(own, bound);
            assertTrue(own.isOpen());
        } finally {
            // unbindResourceIfPossible does nothing when the resource is already gone, so cleanup
            // cannot fail here.
            TransactionSynchronizationManager.unbindResourceIfPossible(entityManagerFactory);
            own.close();
        }
    }

    @Test
    public void bindsNothingInsideAnHttpRequest() {
        // With a servlet request on the thread, no EntityManager is bound for the call, so the
        // service finds none.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
        referer.getRef().inspect();
        assertNull(bound);
    }
}
