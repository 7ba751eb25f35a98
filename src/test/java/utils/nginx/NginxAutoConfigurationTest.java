/*
 * Boots the library's nginx auto-configuration in a real web application, with an in-process
 * ZooKeeper server and a separate Java process that serves upstream text over HTTP. With
 * nginx.enable and nginx.pushServer set, the application stores host:port plus serverext in
 * ZooKeeper under /nginx/<upstream>/<host:port>. The matching server line then appears at the
 * other process's /upstream/<upstream> endpoint. Without nginx.enable, the auto-configuration bean
 * is absent.
 */
package utils.nginx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.I0Itec.zkclient.ZkClient;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.client.RestTemplate;

public class NginxAutoConfigurationTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Not a @Configuration, so that the example application, which scans utils on the test
     * classpath, does not pick it up.
     */
    @EnableAutoConfiguration
    public static class WebApplication {
    }

    /**
     * Port 0 lets the operating system pick a free port; closing the socket releases it so the
     * test can hand the number to a server.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Tries up to 100 connections 200 ms apart, about 20 s, and returns quietly after the last try
     * so a later step reports the failure.
     */
    private static void waitForPort(int port) throws Exception {
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(200);
            }
        }
    }

    @Test
    public void registersTheServerAndPushesTheUpstream() throws Exception {
        // Port 0 picks a free port for ZooKeeper, which allows at most 10 client connections; the
        // server below uses a tick time of 2000 ms.
        ServerCnxnFactory zooKeeper = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
        zooKeeper.startup(new ZooKeeperServer(folder.newFolder(), folder.newFolder(), 2000));
        String zookeeperHost = "127.0.0.1:" + zooKeeper.getLocalPort();
        int nginxPort = freePort();
        // Runs stubs/NginxUpstream.java on the same Java installation that runs the tests, passing
        // the chosen port; inheritIO sends its output to the test's console.
        Process nginx = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/NginxUpstream.java", String.valueOf(nginxPort)).inheritIO().start();
        int webPort = freePort();
        try {
            // The other process must accept connections before the application starts pushing
            // upstream changes to it.
            waitForPort(nginxPort);
            try (ConfigurableApplicationContext context = new SpringApplicationBuilder(WebApplication.class).properties(
                    "server.address=127.0.0.1", "server.port=" + webPort, "nginx.enable=true", "nginx.pushServer=true",
                    "nginx.upstream=shop", "nginx.serverext=weight=2", "nginx.zookeeperHost=" + zookeeperHost,
                    "nginx.nginxServer=http://127.0.0.1:" + nginxPort).run()) {
                String address = "127.0.0.1:" + webPort;
                ZkClient zkClient = new ZkClient(zookeeperHost);
                // The node is named by host:port, and its data is the address followed by the
                // serverext value.
                assertEquals(address + " weight=2", zkClient.readData("/nginx/shop/" + address));
                zkClient.close();

                String expected = "server " + address + " weight=2;";
                String upstream = null;
                // The upstream text can arrive later than the ZooKeeper node, so the loop polls up
                // to 50 times, 200 ms apart, until the server line appears.
                for (int i = 0; i < 50 && !expected.equals(upstream); i++) {
                    Thread.sleep(200);
                    upstream = new RestTemplate().getForObject("http://127.0.0.1:" + nginxPort + "/upstream/shop", String.class);
                }
                assertEquals(expected, upstream);
            }
        } finally {
            // Runs even when an assertion fails, so neither the process nor ZooKeeper outlives the
            // test.
            nginx.destroy();
            zooKeeper.shutdown();
        }
    }

    @Test
    public void isNotLoadedWithoutNginxEnable() {
        // Neither nginx.enable nor a web server is set, so the conditional configuration must not
        // be loaded.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(WebApplication.class)
                .web(WebApplicationType.NONE).run()) {
            assertTrue(context.getBeansOfType(NginxAutoConfiguration.class).isEmpty());
        }
    }
}
