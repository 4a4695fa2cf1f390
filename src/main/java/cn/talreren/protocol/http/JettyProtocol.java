package cn.talreren.protocol.http;

import cn.talreren.common.ConfigGroup;
import cn.talreren.common.ConfigHelper;
import cn.talreren.common.LOLoggerNames;
import cn.talreren.common.LifecycleBase;
import cn.talreren.common.util.FreemarkerUtil;
import cn.talreren.common.util.LOJsonUtil;
import cn.talreren.common.util.LONetUtil;
import cn.talreren.common.util.PropertiesUtil;
import cn.talreren.exception.LOException;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;

import javax.servlet.ServletContext;

import org.eclipse.jetty.http.HttpScheme;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.BlockingArrayQueue;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves one box; every runtime field except boxName is null until the lifecycle
 * methods fill it.
 */
public class JettyProtocol extends LifecycleBase {

    private final Logger lifecycleLogger = LoggerFactory.getLogger(LOLoggerNames.LIFECYCLE);
    private static final String CLASSPATH_PREFIX = "cn/talreren/protocol/http/";
    private static final String DEFAULT_JETTY_CONFIG_FILE = "def.jetty.properties";
    private static final String SERVLET_HOLDER_NAME_LOS = "los";
    private static final String SERVLET_HOLDER_NAME_STATIC = "static";
    private static final String PATH_SPEC_LOS = "/los/*";
    private static final String PATH_SPEC_STATIC = "/static/*";

    /**
     * Used both in the component name and in the name of the box-specific Jetty properties file.
     */
    private String boxName;
    private JettyConfigAttrs jettyConfigAttrs;
    /**
     * Bounded queue given to the thread pool, holding tasks that wait for a free thread; its
     * capacity caps the backlog.
     */
    private BlockingQueue<Runnable> queue;
    private QueuedThreadPool jettyThreadPool;
    private Server jettyServer;
    private ServletContextHandler servletContextHandler;
    private FacadeServlet facadeServlet;

    public JettyProtocol(String boxName) {
        this.boxName = boxName;
    }

    @Override
    public String getName() {
        // For box "order" this yields "order_JettyProtocol".
        return boxName + "_" + getClass().getSimpleName();
    }

    @Override
    protected Logger getLifecycleLogger() {
        return lifecycleLogger;
    }

    @Override
    protected void initInternal() throws LOException {

        /////////////////////////////////////////////////////////////////////////////////
        // Jetty的默认配置文件路径
        //
        // 基于jetty可以设置很多参数，但是实际实用的只有部分，其它安装默认值即可
        //   以制定类路径的配置文件为默认值，见'cn.talreren.protocol.http.def.jetty.properties'。
        //   然后，可以自己去配置本地文件系统的配置文件，进行覆盖。
        ////////////////////////////////////////////////////////////////////////////////

        // /////////////////////////////////////////////////////////
        //
        // freemarker模板配置
        Map<Object, Object> model = new HashMap<>();

        //
        // 当前服务的IP，供配置模板使用
        String instanceIp = LONetUtil.getLocalHost();
        // The key "instanceIp" is the variable name the default template can reference.
        model.put("instanceIp", instanceIp);

        //
        // 默认配置值和freemarker处理
        String configValue = ConfigHelper.getClassPathConfigValue(CLASSPATH_PREFIX, DEFAULT_JETTY_CONFIG_FILE);
        // The raw classpath text is treated as a Freemarker template, so placeholders are resolved
        // before it is parsed as properties.
        String defaultJettyConfig = FreemarkerUtil.getString(DEFAULT_JETTY_CONFIG_FILE, configValue, model);

        Properties jettyConfig = PropertiesUtil.toProperties(defaultJettyConfig);
        // For box "api" the file is "<BOX group value>/api.jetty.properties".
        String boxJettyConfigFile = ConfigGroup.BOX.getValue() + "/" + boxName + ".jetty.properties";
        String customJettyConfig = ConfigHelper.getConfigValue(boxJettyConfigFile);
        // Loads the custom text into the same Properties object, so JettyConfigAttrs is built from
        // one combined set rather than two sources.
        PropertiesUtil.toProperties(jettyConfig, customJettyConfig);

        // 实例化配置属性对象
        jettyConfigAttrs = new JettyConfigAttrs(jettyConfig);
        lifecycleLogger.info("Jetty config attrs: #{}#.", LOJsonUtil.objectToJsonString(jettyConfigAttrs));
    }

    @Override
    protected void startInternal() throws LOException {

        // //////////////////////////////////////////////////////////////////////
        //
        // 唯一必要的类是Server和ServerConnector
        // Jetty支持异步IO，其工作原理简单说明如下：
        // Server实例要求有一个org.eclipse.jetty.util.thread.ThreadPool实例。
        //   这个线程池实例是必须的，因为它提供的线程可以给异步事件处理，而不会被工作线程阻塞，
        //   这就使得处理HTTP请求的整体性能和吞吐量更强。
        // 在典型的异步和阻塞应用场景中，使用框架默认的org.eclipse.jetty.util.thread.QueuedThreadPool即可。
        // 事实上，每个Server实例都会创建缺省的org.eclipse.jetty.util.thread.QueuedThreadPool对象实例，
        //   如果需要调优性能，你应该给Server明确指定一个org.eclipse.jetty.util.thread.QueuedThreadPool的对象实例，
        //   这样你可以调整容量，比如重要的参数值，如：最小和最大线程值。
        //
        // ////////////////////////////////////////////////////////////////////////////////

        //
        // 阻塞队列
        queue = new BlockingArrayQueue<>(jettyConfigAttrs.getBlockingQueueMaxsize()); // 最大堆积请求数

        //
        // 线程池
        jettyThreadPool = new QueuedThreadPool(
                jettyConfigAttrs.getMaxThreads(),            // 最大线程数
                jettyConfigAttrs.getMinThreads(),            // 最小线程数
                jettyConfigAttrs.getThreadIdleTimeout(),     // 线程空闲时间(ms)
                queue                                        // 请求队列
        );
        // The thread name and the stop timeout both come from config; the timeout bounds how long
        // stopping waits for busy threads.
        jettyThreadPool.setName(jettyConfigAttrs.getJettyThreadName()); // 线程名称
        jettyThreadPool.setStopTimeout(jettyConfigAttrs.getJettyThreadPoolStopTimeout()); // 关闭时等待线程消耗完请求时间

        try {
            // The pool is started on its own before the Server exists, and a failure here is
            // wrapped as LOException, ending startup before any connector is built.
            jettyThreadPool.start();
        } catch (Exception e) {
            throw new LOException("Starting jetty thread pool exception.", e);
        }

        //
        // Jetty服务器
        jettyServer = new Server(jettyThreadPool); // 使用外部线程池
        // This configuration belongs only to the plain HTTP connector; the HTTPS branch builds its
        // own with the same four sizes.
        HttpConfiguration config = new HttpConfiguration();
        config.setRequestHeaderSize(jettyConfigAttrs.getRequestHeaderSize());    // request header size
        config.setResponseHeaderSize(jettyConfigAttrs.getResponseHeaderSize());  // response header size
        config.setHeaderCacheSize(jettyConfigAttrs.getHeaderCacheSize());        // header cache size
        config.setOutputBufferSize(jettyConfigAttrs.getOutputBufferSize());      // output buffer size

        //
        // 连接器
        ServerConnector connector = new ServerConnector(jettyServer, jettyConfigAttrs.getAcceptors(), jettyConfigAttrs.getSelectors(),
                new ConnectionFactory[]{new HttpConnectionFactory(config)});
        connector.setName(jettyConfigAttrs.getHttpConnectorName());          // 连接器名称
        connector.setHost(jettyConfigAttrs.getHost());                       // 监听主机
        connector.setPort(jettyConfigAttrs.getPort());                       // 监听端口
        connector.setReuseAddress(jettyConfigAttrs.isReuseAddress());        // 是否可复用地址
        connector.setIdleTimeout(jettyConfigAttrs.getConnectionIdleTimeout());   // 连接空闲时间(ms)
        connector.setSoLingerTime(jettyConfigAttrs.getSoLingerTime());           // 设置SO_LINGER选项
        connector.setStopTimeout(jettyConfigAttrs.getConnectorStopTimeout());    // 连接器关闭时，最大等待结束时间
        // Adding a connector does not bind it; binding happens in jettyServer.start(), which is
        // why the port check below can still reject the port first.
        jettyServer.addConnector(connector);
        // 端口占用检查
        if (LONetUtil.isLocalPortUsing(jettyConfigAttrs.getPort())) {
            // A port already in use stops startup with an LOException before the server starts, so
            // no partial listener is left bound.
            lifecycleLogger.error("Port #{}# be used.", jettyConfigAttrs.getPort());
            throw new LOException("Port<" + jettyConfigAttrs.getPort() + "> be used.");
        }

        ///////////////////////////////////////////////////////////////
        //
        // 因为要同时支持http和https协议，所以这里需要单独构造另外一个对象。
        //
        // https支持
        if (jettyConfigAttrs.isEnableSSL()) {

            //
            // HTTP配置
            HttpConfiguration https_config = new HttpConfiguration();
            // Requests handled through this configuration report the https scheme and the
            // configured secure port.
            https_config.setSecureScheme(HttpScheme.HTTPS.asString());
            https_config.setSecurePort(jettyConfigAttrs.getSecurePort());

            //
            // HTTPS请求的自定义处理
            SecureRequestCustomizer src = new SecureRequestCustomizer();
            // SecureRequestCustomizer adds TLS details from the SSL session to each HTTPS request.
            https_config.addCustomizer(src);

            //
            // 复制服务器属性
            https_config.setRequestHeaderSize(jettyConfigAttrs.getRequestHeaderSize());    // request header size
            https_config.setResponseHeaderSize(jettyConfigAttrs.getResponseHeaderSize());  // response header size
            https_config.setHeaderCacheSize(jettyConfigAttrs.getHeaderCacheSize());        // header cache size
            https_config.setOutputBufferSize(jettyConfigAttrs.getOutputBufferSize());      // output buffer size

            // ///////////////////////////////////////
            //
            // 使用配置的密钥库构造SSL上下文
            //
            SslContextFactory sslContextFactory = new SslContextFactory();
            // Only the keystore path and password are configured; every other SSL setting keeps
            // the SslContextFactory default.
            sslContextFactory.setKeyStorePath(jettyConfigAttrs.getKeyStorePath());         // 密钥库路径
            sslContextFactory.setKeyStorePassword(jettyConfigAttrs.getKeyStorePassword()); // 密钥库密码

            //
            // 构造HTTPS的连接器
            ServerConnector https_connector = new ServerConnector(jettyServer, jettyConfigAttrs.getAcceptors(), jettyConfigAttrs.getSelectors(),
                    new ConnectionFactory[]{new SslConnectionFactory(sslContextFactory, "http/1.1"), new HttpConnectionFactory(https_config)});
            // Its factory chain decrypts TLS first and hands the stream to the HTTP factory named
            // by "http/1.1", which uses https_config.
            https_connector.setName(jettyConfigAttrs.getHttpsConnectorName());          // 连接器名称
            https_connector.setHost(jettyConfigAttrs.getSecureHost());                  // 监听主机
            https_connector.setPort(jettyConfigAttrs.getSecurePort());                  // 监听端口
            https_connector.setReuseAddress(jettyConfigAttrs.isReuseAddress());         // 是否可复用地址
            https_connector.setIdleTimeout(jettyConfigAttrs.getConnectionIdleTimeout());    // 连接空闲时间(ms)
            https_connector.setSoLingerTime(jettyConfigAttrs.getSoLingerTime());            // 设置SO_LINGER选项
            https_connector.setStopTimeout(jettyConfigAttrs.getConnectorStopTimeout());     // 连接器关闭时，最大等待结束时间
            jettyServer.addConnector(https_connector);
            // 端口占用检查
            if (LONetUtil.isLocalPortUsing(jettyConfigAttrs.getSecurePort())) {
                // Same check as for the HTTP port, applied to the secure port only when SSL is
                // enabled.
                lifecycleLogger.error("Port #{}# be used.", jettyConfigAttrs.getSecurePort());
                throw new LOException("Port<" + jettyConfigAttrs.getSecurePort() + "> be used.");
            }

        }

        //
        // 创建Web上下文
        servletContextHandler = new ServletContextHandler(jettyServer, jettyConfigAttrs.getContextPath());
        // Without this flag no SessionHandler is set, so servlets run without one.
        if (jettyConfigAttrs.isEnableSessionForJetty()) {
            servletContextHandler.setSessionHandler(new SessionHandler());
        }

        //
        // 主服务，默认服务器，用于LOServer的请求处理
        facadeServlet = new FacadeServlet();
        // The servlet instance is kept in a field so getFacadeServlet can expose it and
        // stopInternal can destroy it.
        ServletHolder holderLOS = new ServletHolder(SERVLET_HOLDER_NAME_LOS, facadeServlet);
        // The size limit is applied to the servlet object directly, not through the holder's init
        // parameters.
        facadeServlet.setMaxFileSize(jettyConfigAttrs.getMaxFileSize());
        servletContextHandler.addServlet(holderLOS, PATH_SPEC_LOS);

        //
        // 静态文件服务
        ServletHolder holderStatic = new ServletHolder(SERVLET_HOLDER_NAME_STATIC, DefaultServlet.class);
        // Files are read from the configured webroot.
        holderStatic.setInitParameter("resourceBase", jettyConfigAttrs.getWebroot());
        // dirAllowed=false turns off directory listings.
        holderStatic.setInitParameter("dirAllowed", "false");
        // pathInfoOnly=true resolves files from the part after /static, so /static/css/a.css under
        // the context path maps to <webroot>/css/a.css.
        holderStatic.setInitParameter("pathInfoOnly", "true");
        servletContextHandler.addServlet(holderStatic, PATH_SPEC_STATIC);

        boolean isWebsocketEnable = jettyConfigAttrs.isEnableWebsocketForJetty();
        if (isWebsocketEnable) {
            try {
                // Sets up the JSR-356 websocket container on the context before the server starts;
                // a failure aborts startup.
                WebSocketServerContainerInitializer.configureContext(servletContextHandler);
            } catch (Exception ex) {
                lifecycleLogger.error(ex.getMessage(), ex);
                throw new LOException("Websocket container init fail.", ex);
            }
        }

        try {
            jettyServer.start();
            StringBuilder sb = new StringBuilder(1024);
            // After a successful start the whole component tree is dumped into the lifecycle log.
            jettyServer.dump(sb);
            lifecycleLogger.info(sb.toString());
        } catch (Exception e) {
            lifecycleLogger.error(e.getMessage(), e);
            // The message always names the HTTP port, even when the failure comes from the HTTPS
            // connector or the context.
            throw new LOException("Failed to start jetty server on port<" + jettyConfigAttrs.getPort()
                    + ">, cause: " + e.getMessage(), e);
        }
    }

    /**
     * False before startInternal and after stopInternal, since jettyServer is null at both times.
     */
    public boolean isRunning() {
        if (jettyServer != null && jettyServer.isRunning()) {
            return true;
        }
        return false;
    }

    @Override
    protected void stopInternal() throws LOException {
        try {
            // The null check makes a stop before start, or a repeated stop, do nothing.
            if (jettyServer != null) {
                // The server stops first, which closes its connectors; the pool, context and
                // servlet are stopped and released after that.
                jettyServer.stop();
                jettyServer = null;
                queue = null;
                jettyThreadPool.stop();
                jettyThreadPool = null;
                servletContextHandler.stop();
                servletContextHandler = null;
                facadeServlet.destroy();
                facadeServlet = null;
            }
        } catch (Exception e) {
            lifecycleLogger.error(e.getMessage(), e);
            throw new LOException("Jetty server stop fail.", e);
        }
    }

    @Override
    protected void destroyInternal() throws LOException {
        // Only the config is dropped here; the runtime objects were released by stopInternal.
        jettyConfigAttrs = null;
    }

    public ServletContext getServletContext() {
        // servletContextHandler is null before start and after stop, so calling this then throws
        // NullPointerException.
        return servletContextHandler.getServletContext();
    }

    public FacadeServlet getFacadeServlet() {
        // Returns null before start and after stop.
        return facadeServlet;
    }

}
