/*
 * Binds the nginx.* settings read by NginxAutoConfiguration: whether registration runs, whether to
 * push the server list, the upstream name, an optional host:port, the nginx base URL, extra text
 * for each server entry, and the ZooKeeper connection string.
 */
package utils.nginx;

import java.io.Serializable;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * nginx:
 * enable: false
 * pushServer: false
 */
@ConfigurationProperties(prefix = "nginx")
public class NginxProperties implements Serializable{
    private Boolean enable=false;
    private Boolean pushServer=false;//推送 nginx 的host 列表
    /**
     * Used both as the ZooKeeper node /nginx/<upstream> and in the nginx path
     * /upstream/<upstream>.
     */
    private String  upstream;
    /**
     * Used verbatim as the node name; when blank, the address comes from the server settings.
     */
    private String  serverhost;
    /**
     * Base URL that "/upstream/<upstream>" is appended to.
     */
    private String  nginxServer;
    /**
     * Appended after a space; if unset, string concatenation appends the text "null".
     */
    private String  serverext;
    /**
     * Passed straight to ZkConnection.
     */
    private String  zookeeperHost;

    public String getNginxServer() {
        return nginxServer;
    }

    public void setNginxServer(String nginxServer) {
        this.nginxServer = nginxServer;
    }
    public Boolean getPushServer() {
        return pushServer;
    }

    public void setPushServer(Boolean pushServer) {
        this.pushServer = pushServer;
    }

    public String getZookeeperHost() {
        return zookeeperHost;
    }

    public void setZookeeperHost(String zookeeperHost) {
        this.zookeeperHost = zookeeperHost;
    }

    public String getServerext() {
        return serverext;
    }

    public void setServerext(String serverext) {
        this.serverext = serverext;
    }

    public String getServerhost() {
        return serverhost;
    }

    public void setServerhost(String serverhost) {
        this.serverhost = serverhost;
    }


    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public String getUpstream() {
        return upstream;
    }

    public void setUpstream(String upstream) {
        this.upstream = upstream;
    }


}
