/*
 * Runs once at startup when nginx.enable is set, and registers this server in ZooKeeper as an
 * ephemeral child of /nginx/<upstream>. It re-registers the node after a session renewal. The node
 * name is serverhost if given; otherwise it is server.address, or else the local host address,
 * plus the server port. The node data is that name with serverext appended. When pushServer is
 * set, it also watches that node's children and posts each new list as nginx "server ...;" lines
 * to nginxServer's /upstream/<upstream> endpoint through Https.
 */
package utils.nginx;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import javax.annotation.PostConstruct;

import org.I0Itec.zkclient.IZkChildListener;
import org.I0Itec.zkclient.IZkStateListener;
import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.ZkConnection;
import org.apache.commons.lang3.StringUtils;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.Watcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

import utils.lang.Https;

@Configuration
@EnableConfigurationProperties(NginxProperties.class)

@ConditionalOnProperty(value = "enable", prefix = "nginx")
public class NginxAutoConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(NginxAutoConfiguration.class);

    @Autowired
    NginxProperties nginxProperties;

    public NginxProperties getNginxProperties() {
        return nginxProperties;
    }

    public void setNginxProperties(NginxProperties nginxProperties) {
        this.nginxProperties = nginxProperties;
    }

    @Autowired
    private ServerProperties serverProperties;

    @PostConstruct
    void registMonitor() throws UnknownHostException {
        // Returns early when the properties were not injected or enable is false.
        if(nginxProperties == null || !nginxProperties.getEnable()){
            return;
        }
        //把 nginx的upstream 中服务器的地址注册到zookeeper 中
        StringBuilder stringBuilder = new StringBuilder();
        if (StringUtils.isBlank(nginxProperties.getServerhost())) {

            if(serverProperties.getAddress()!=null&&StringUtils.isNotBlank(serverProperties.getAddress().getHostAddress())) {//通过 server.address 指定
                stringBuilder.append(serverProperties.getAddress().getHostAddress() + ":" + serverProperties.getPort());
            }else{
                stringBuilder.append(InetAddress.getLocalHost().getHostAddress() + ":" + serverProperties.getPort());
            }

        } else {
            stringBuilder.append(nginxProperties.getServerhost());
        }

        final String addressPath = stringBuilder.toString();

        stringBuilder.append(" " + nginxProperties.getServerext());

        final String address = stringBuilder.toString();

        logger.info("注册web 服务{}到zookeeper ", address);
        // The second argument is the ZooKeeper session timeout in milliseconds.
        final ZkClient  zkClient = new ZkClient(new ZkConnection(nginxProperties.getZookeeperHost(), 6000));
        if (nginxProperties.getPushServer()) {
            // The watch is set before this server's node is created, so its own registration also
            // fires a push.
            zkClient.subscribeChildChanges("/nginx/" + nginxProperties.getUpstream(), new IZkChildListener() {
                public void handleChildChange(String parentPath, List<String> children) throws Exception {
                    logger.info("{},change {}:{},", nginxProperties.getUpstream(), parentPath, children);
                    StringBuilder listStr = new StringBuilder();
                    for (String child : children) {
                        listStr.append("server " + child + " " + nginxProperties.getServerext()+";");

                    }
                    logger.info(listStr.toString());
                    // The whole list goes as one POST body; the response is logged only.
                    Https.HttpResponse response = Https.create(nginxProperties.getNginxServer() + "/upstream/" + nginxProperties.getUpstream()).setContent(listStr.toString()).post();
                    logger.info(response.getContentAsString());
                }
            });
        }

        // Passing true also creates the /nginx parent, and an existing node is not an error.
        zkClient.createPersistent("/nginx/" + nginxProperties.getUpstream(), true);
        // Ephemeral, so the node disappears when the session ends and the server drops out of the
        // upstream list. A node still left by a previous session of this address is replaced.
        zkClient.delete("/nginx/" + nginxProperties.getUpstream() + "/" + addressPath);
        zkClient.create("/nginx/" + nginxProperties.getUpstream() + "/" + addressPath, address, CreateMode.EPHEMERAL);
        logger.info("web 绑定到zookeeper {}:{}", addressPath, address);
        IZkStateListener zkStateListener = new IZkStateListener() {
            @Override
            public void handleStateChanged(Watcher.Event.KeeperState keeperState) throws Exception {

            }

            @Override
            public void handleNewSession() throws Exception {
                // After a new session, ephemeral nodes from the old session are gone. The exists
                // check keeps the node from being created twice.
                logger.info("zkRegistry get new session notify.");
                //若重连上，则注册的servlet节点会丢失，需要此处关注并重新注册
                if (!zkClient.exists("/nginx/" + nginxProperties.getUpstream() + "/" + addressPath)) {
                    logger.info("web 重新绑定到zookeeper {}:{}", addressPath, address);
                    zkClient.create("/nginx/" + nginxProperties.getUpstream() + "/" + addressPath, address, CreateMode.EPHEMERAL);
                }

            }
        };
        // The listener holds zkClient and addressPath for every later session change.
        zkClient.subscribeStateChanges(zkStateListener);
    }


}
