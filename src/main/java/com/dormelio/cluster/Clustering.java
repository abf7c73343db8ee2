package com.dormelio.cluster;

import com.hazelcast.config.Config;
import com.hazelcast.config.XmlConfigBuilder;
import com.hazelcast.core.Cluster;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ItemEvent;
import com.hazelcast.core.ItemListener;
import com.hazelcast.core.LifecycleEvent;
import com.hazelcast.core.LifecycleListener;
import com.hazelcast.core.Member;
import com.hazelcast.core.MessageListener;
import com.hazelcast.logging.ILogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Provides cluster/messaging services. This layer initializes access to a
 * distributed bus. It also provides some default messaging behaviors, such as
 * synchronous request/response through queues and configuration reloads.
 * 
 */
public class Clustering {
    private static enum ArgState {
        URL,
        FILE,
        NODE,
        CNAME,
        CPASS,
        ARG
    };
    
    /**
     * Enum of supported logging subsystems supported by the default LoggerFactory
     */
    public enum LogSystem {
        NONE,
        JDK,
        LOG4J,
        GEMINI
    }

	/**
	 * Local class which keeps track of state of request messages sent through
	 * the cluster via sendToQueueAndWait()
	 */
	private class SyncWait<T extends ClusterMsg> {
		long requestid;

		long timeout;

		T response = null;

		public SyncWait(long id, long millis) {
			requestid = id;
			// Absolute deadline. Created at t=1000 with 500 ms, the timeout is 1500.
			timeout = System.currentTimeMillis() + millis;
		}

		public long getRequestID() {
			return requestid;
		}

		public T waitFor() {
			long now = System.currentTimeMillis();
			// Rechecks after every wakeup, since wait() can return early. The loop condition keeps
			// the wait argument positive; wait(0) would block with no time limit. Example: with a
			// deadline 5000 ms away, a wakeup after 1200 ms waits again for 3800 ms.
			while (response == null && now < timeout) {
				try {
					synchronized (this) {
						if (response == null)
							wait(timeout - now);
					}
				} catch (InterruptedException ix) {
					// An interrupt ends the wait early and returns whatever response is set,
					// possibly null. Catching the exception clears the thread's interrupt status.
					break;
				}
				now = System.currentTimeMillis();
			}

			return response;
		}

		public void setResponse(ClusterMsg rsp) {
			synchronized (this) {
				try {
					response = (T) rsp;
				} catch (ClassCastException ccx) {
					logger
							.log(
									Level.SEVERE,
									"Response message is not the same class"
											+ " as the originating request! - "
											+ rsp.getClass().getName());
				}
				// Wakes the thread blocked in waitFor(). This runs under the same monitor that
				// waitFor() waits on.
				notifyAll();
			}
		}
	}

	/**
	 * Wait per peer in requestConfigReloads().
	 */
	private final long CONFIG_RELOAD_TIMEOUT_MILLIS = 60 * 1000; // 60 seconds
	private volatile HazelcastInstance instance = null;
	private CQueue<ClusterMsg> waitQ = null;

	private String waitQName = null;

	private Object waitLock = new Object();

	/**
	 * Keyed by request id. Guarded by waitLock.
	 */
	private Map<Long, SyncWait<?>> pending = new HashMap<Long, SyncWait<?>>();
	private ItemListener<ClusterMsg> respListener;
	private String myNode;
	private ILogger logger;
	private long requestid;

	private enum ConfigType {
        URL,
        FILE,
        CNAME
    };
    
    private ConfigReloadManager reloadManager = null;

	/**
	 * Construct a new Clustering instance. Does nothing until configure() is called.
	 */
	public Clustering() {
		instance = null;
	}

    /**
	 * Configure the clustering service from Java args.
	 * 
	 * @param clusterName
	 *            Name of the cluster to join or create.
	 * @param clusterPass
	 *            Password for the cluster
	 * @param nodeName
	 *            Name of our cluster node, usually the same as jvm
	 *            name/logname.
	 * @param logsys
	 *            logging subsystem to use.
	 */
	public void configure(String clusterName, String clusterPass,
			String nodeName, LogSystem logsys) {
		if (instance != null)
			throw new IllegalStateException("Clustering is already configured.");

		SecureRandom rnd = new SecureRandom();
		configLogsys(logsys);

		Config config = new Config();
		config.setInstanceName(clusterName);
		config.getGroupConfig().setName(clusterName);
		config.getGroupConfig().setPassword(clusterPass);

		myNode = nodeName;

		waitQName = "Wait." + nodeName;
		// Request ids start at a random 64-bit value and increase by one per request, wrapping at
		// Long.MAX_VALUE. A reply left over from earlier use of the same wait queue is therefore
		// unlikely to match a pending id, and it is dropped as stale.
		requestid = rnd.nextLong();

		instance = Hazelcast.newHazelcastInstance(config);
		logger = instance.getLoggingService().getLogger(
				"com.dormelio.clustering.Cluster");
        
        // When a reload runs, run() calls this method again. reloadManager is already set by then,
        // so the existing manager and its map of wrapped queues and topics are kept.
        if (reloadManager == null)
        {
            reloadManager = new ConfigReloadManager(clusterName, clusterPass, nodeName, logsys);
        }
	}

	/**
	 * Configure the clustering service from an XML config file reachable by URL.
	 * 
	 * @param configURL
	 *            URL of the configuration xml file
	 * @param nodeName
	 *            Name of our cluster node, usually the same as jvm
	 *            name/logname.
	 * @param logsys
	 *            logging subsystem to use.
	 */
	public void configure(URL configURL, String nodeName, LogSystem logsys) {
		try {
			// The instance is built first because the reload manager created below needs it to
			// work out the local member's reload queue name.
			configure(configURL.openStream(), nodeName, logsys);
		} catch (IOException iox) {
			throw new IllegalArgumentException(
					"Unable to read config file: " + configURL);
		}
        if (reloadManager == null)
        {
            reloadManager = new ConfigReloadManager(configURL, nodeName, logsys);
        }
	}

	/**
	 * Configure the clustering service from an XML config file reachable by a
	 * local file.
	 * 
	 * @param configFile
	 *            XML file containing configuration
	 * @param nodeName
	 *            Name of our cluster node, usually the same as jvm
	 *            name/logname.
	 * @param logsys
	 *            logging subsystem to use.
	 */
	public void configure(File configFile, String nodeName, LogSystem logsys) {
		try {
			configure(new FileInputStream(configFile), nodeName, logsys);
		} catch (IOException iox) {
			throw new IllegalArgumentException(
					"Unable to read config file: " + configFile);
		}
        if (reloadManager == null)
        {
            reloadManager = new ConfigReloadManager(configFile, nodeName, logsys);
        }
    }
	
	/**
	 * Configure the clustering service from an XML config file reachable 
	 * by a given input stream. 
	 * NOTE: this method is called from the other configure() methods
	 * and does not set up the reload manager itself.
	 * 
	 * @param inputStream
	 *            stream supplying the XML configuration
	 * @param nodeName
	 *            Name of our cluster node, usually the same as jvm
	 *            name/logname.
	 * @param logsys
	 *            logging subsystem to use.
	 */
	public void configure(InputStream inputStream, String nodeName, LogSystem logsys) {
		if (instance != null)
			throw new IllegalStateException("Clustering is already configured.");

		SecureRandom rnd = new SecureRandom();
		configLogsys(logsys);

		XmlConfigBuilder builder = new XmlConfigBuilder(inputStream);
		Config config = builder.build();

		myNode = nodeName;

		waitQName = "Wait." + nodeName;
		requestid = rnd.nextLong();

		instance = Hazelcast.newHazelcastInstance(config);
		logger = instance.getLoggingService().getLogger(
				"com.dormelio.clustering.Cluster");
	}

    private LifecycleListener hzListener = null;

    /**
     * Registers a lifecycle listener that logs MERGING and RESTARTED events.
     */
    public void addMergeListener() {
        // Uses logger and instance, so the instance must already be configured.
        logger.log(Level.INFO, "(Clustering) lifecycle event LISTENER ADDED ");
        hzListener = new LifecycleListener() {

            public void stateChanged(LifecycleEvent lifecycleEvent) {

                if (LifecycleEvent.LifecycleState.MERGING.equals(lifecycleEvent.getState()))
                {
                    logger.log(Level.WARNING, "(Clustering) lifecycle event is MERGING");
                }
                
                else if (LifecycleEvent.LifecycleState.RESTARTED.equals(lifecycleEvent.getState()))
                {
                    logger.log(Level.WARNING, "(Clustering) lifecycle event is RESTARTED ");
                }
                
            }
        };
        instance.getLifecycleService().addLifecycleListener(hzListener);
    }

	/**
	 * configure the clustering service from standard Java arguemnts. These args
	 * may be specified:
	 * 
	 * <pre>
	 * -configUrl configURL (url of config file)
	 * -configFile configFile (local filename of config file)
	 * -cluster clusterName
	 * clusterPass
	 * -node nodeName (required)
	 * </pre>
	 * 
	 * Exactly one of -configUrl, -configFile or -cluster is required; they
	 * cannot be combined.
	 * 
	 * Provided for convenience. Returns an array of supplied args that aren't
	 * related to clustering.
	 * 
	 * @param args
	 *            Standard Java arguments to be interpreted.
	 * @param logsys
	 *            Type of logging to be used if a hazelcast logger is not
	 *            overridden.
	 */
	public String [] configure(String [] args, LogSystem logsys) {
		if (instance != null)
			throw new IllegalStateException("Clustering is already configured.");

		// Each flag switches the state so that the next argument is read as its value. -cluster
		// consumes two following args, name then password. Example:
		// {"-node","n1","-cluster","c","pw","-v"} configures cluster "c" with password "pw" as
		// node "n1" and returns {"-v"}.
		ArgState state = ArgState.ARG;
		URL url = null;
		File file = null;
		String cName = null;
		String cPass = null;
		String node = null;
		List<String> unused = new ArrayList<String>();
		for (String arg : args) {
			switch (state) {
			case ARG:
				if ("-node".equals(arg)) {
					state = ArgState.NODE;
				} else if ("-cluster".equals(arg)) {
					state = ArgState.CNAME;
				} else if ("-configUrl".equals(arg)) {
					state = ArgState.URL;
				} else if ("-configFile".equals(arg)) {
					state = ArgState.FILE;
				} else {
					unused.add(arg);
				}
				break;
			case NODE:
				// Repeated -node args are allowed; the last one wins.
				node = arg;
				state = ArgState.ARG;
				break;
			case CNAME:
				if (cName != null)
					throw new IllegalArgumentException(
							"Cannot have multiple -cluster args");

				if (file != null)
					throw new IllegalArgumentException(
							"Cannot have both -configFile and -cluster");

				if (url != null)
					throw new IllegalArgumentException(
							"Cannot have both -configUrl and -cluster");

				cName = arg;
				state = ArgState.CPASS;
				break;
			case CPASS:
				cPass = arg;
				state = ArgState.ARG;
				break;
			case URL:
				if (url != null)
					throw new IllegalArgumentException(
							"Cannot have multiple -configUrl args");
				if (file != null)
					throw new IllegalArgumentException(
							"Cannot have both -configFile and -configUrl");
				if (cName != null)
					throw new IllegalArgumentException(
							"Cannot have both -configFile and -cluster");

				try {
					url = new URL(arg);
				} catch (MalformedURLException mux) {
					throw new IllegalArgumentException(
							"Invalid config file URL: '" + arg + "'");
				}
				state = ArgState.ARG;
				break;
			case FILE:
				if (file != null)
					throw new IllegalArgumentException(
							"Cannot have multiple -configFile args");
				if (url != null)
					throw new IllegalArgumentException(
							"Cannot have both -configFile and -configUrl");
				if (cName != null)
					throw new IllegalArgumentException(
							"Cannot have both -configFile and -cluster");
				file = new File(arg);
				if (!file.exists())
					throw new IllegalArgumentException("Config file '" + arg
							+ "' does not exist.");
				state = ArgState.ARG;
				break;
			}
		}

		// A flag at the end with no value leaves the state other than ARG.
		if (state != ArgState.ARG)
			throw new IllegalArgumentException("Missing argument.");

		if (node == null)
			throw new IllegalArgumentException("No node name supplied.");

		// Conflicting sources are already rejected during parsing, so at most one of these is set.
		if (file != null)
			configure(file, node, logsys);
		else if (url != null)
			configure(url, node, logsys);
		else if (cName != null)
			configure(cName, cPass, node, logsys);
		else
			throw new IllegalArgumentException(
					"One of -cluster, -configUrl, or -configFile is required");

		return unused.toArray(new String[0]);
	}
    
    /**
     * Daemon thread that rebuilds the Hazelcast instance on request and keeps the queue and topic
     * wrappers handed out by Clustering working across the rebuild. Requests come from
     * selfReload() or from a ReloadEvent placed on this member's reload queue.
     */
    private class ConfigReloadManager extends Thread
    {
        private final long MONITOR_THREAD_SLEEP_MILLIS = 4000; // 4 seconds
        private final long MONITOR_RELOAD_SLEEP_MILLIS = 1000; // 1 second
        private final long SHUTDOWN_SLEEP_MILLIS = 50;

        private URL configURL;
        private File configFile;
        private String configClusterName;
        private String configClusterPass;
        private String configNodeName;
        private LogSystem configLogsys;
        private ConfigType configType;

        private volatile boolean keepMonitoring;
        private volatile boolean reloadConfig;
        private volatile ItemListener<ReloadEvent> reloadListener = null;
        private volatile CQueue<ReloadEvent> reloadQueue = null;
        private volatile ReloadEvent reloadResponse = null;
        private volatile boolean selfReloadComplete;
        private volatile Object reloadLock = new Object();
        
        private Map<String, HazelcastWrappedObject<?>> wrappedObjectsMap = 
            new HashMap<String, HazelcastWrappedObject<?>>();
        

        /**
         * Configure the reload service with a local file which may
         * be used to reload configuration parameters.
         */
        public ConfigReloadManager(File file, String nodeName, LogSystem logsys) {
            this.configFile = file;
            this.configNodeName = nodeName;
            this.configLogsys = logsys;
            this.configType = ConfigType.FILE;
            startup();
        }
        
        /**
         * Configure the reload service with an URL which may
         * be used to reload configuration parameters.
         */
        public ConfigReloadManager(URL url, String nodeName, LogSystem logsys) {
            this.configURL = url;
            this.configNodeName = nodeName;
            this.configLogsys = logsys;
            this.configType = ConfigType.URL;
            startup();
        }
        
        /**
         * Configure the reload service with clustering name/password
         * which may be used to reload configuration parameters.
         */
        public ConfigReloadManager(String clusterName, String clusterPass, 
                                    String nodeName, LogSystem logsys) {
            this.configClusterName = clusterName;
            this.configClusterPass = clusterPass;
            this.configNodeName = nodeName;
            this.configLogsys = logsys;
            this.configType = ConfigType.CNAME;
            startup();
        }
        
        private void startup() {
            keepMonitoring = true;
            reloadConfig = false;

            // start the configuration-reloader monitor thread
            setDaemon(true); 
            // As a daemon, this thread alone does not keep the JVM running. It acts only once
            // reloadConfig is set, so starting it before the listener is registered is harmless.
            start();
            
            // setup the queue/listener through which we 
            // get config reload requests
            setupReloadRequestListener();
        }
        
        /**
         * Shutdown this reload manager, halting the monitor-thread.
         */
        public void shutdown() {    
            keepMonitoring = false;
            // Returns only after run() leaves its loop. That can take up to the 4 second idle
            // sleep, and longer if a reload is in progress.
            while (isAlive()) {
                try { Thread.sleep(SHUTDOWN_SLEEP_MILLIS); } catch (Exception e) {}
            }
        }
        
        /**
         * Returns the wrapped queue of the given name, creating it on first use.
         * The ConfigReloadManager keeps a map of the wrapped objects and, during
         * reloading, calls pauseForReload() and resumeAfterReload() on each.
         */
        @SuppressWarnings("unchecked")
        public <T extends ClusterMsg> CQueue<T> getQueue(String name, HazelcastInstance instance) {
            
            CQueue<T> queue = null;
            // Returns null when instance is null.
            if (instance != null) {
                synchronized (reloadLock) 
                {
                    // Each name maps to one wrapper that stays registered. The same object is
                    // therefore returned across reloads, and it is paused and resumed with the
                    // rest.
                    queue = (CQueue<T>) wrappedObjectsMap.get(name);
                    if (queue == null) {
                        queue = new CQueue<T>(name, instance);
                        wrappedObjectsMap.put(name, queue);
                    }
                }
            }
            return queue;
        }
        
        /**
         * Returns the wrapped topic of the given name, creating it on first use.
         * The ConfigReloadManager keeps a map of the wrapped objects and, during
         * reloading, calls pauseForReload() and resumeAfterReload() on each.
         */
        @SuppressWarnings("unchecked")
        public <T extends ClusterMsg> CTopic<T> getTopic(String name, HazelcastInstance instance) {
            
            CTopic<T> topic = null;
            if (instance != null) {
                synchronized (reloadLock) 
                {
                    topic = (CTopic<T>) wrappedObjectsMap.get(name);
                    if (topic == null) {
                        topic = new CTopic<T>(name, instance);
                        wrappedObjectsMap.put(name, topic);
                    }
                }
            }
            return topic;
        }
        
        /**
         * Ask the ConfigReloadManager monitor-thread to perform a "local" or "self" 
         * configuration reload operation. 
         *
         * NOTE: this method is synchronous, so that the caller won't return from this 
         * method until the comm-layer restart is complete.
         *
         * @return true indicates success in re-starting the cluster/queue/topic layer 
         */
        public boolean selfReload() {
            
            logger.log(Level.WARNING, "ConfigReloadManager: config reload request - TO SELF...");
            
            // The lock is released while waiting, so the monitor thread can hold it for the reload,
            // and getQueue() and getTopic() can take it after. The monitor thread checks
            // reloadConfig only after its 4 second sleep, so the wait here is up to about 4
            // seconds plus the reload time, checked in 1 second steps.
            synchronized (reloadLock) 
            {
                reloadResponse = null;
                selfReloadComplete = false;
                reloadConfig = true;
                while (!selfReloadComplete) {
                    try { reloadLock.wait(MONITOR_RELOAD_SLEEP_MILLIS); } catch (Exception e) {}
                }
            }
            
            return true;
        }
        
        private void pauseForReload() {
            
            synchronized (reloadLock) {
                for (HazelcastWrappedObject<?> hwo : wrappedObjectsMap.values()) {
                    hwo.pauseForReload();
                }
            }
            
            // Wrapped queues and topics are paused before the instance they use is shut down.
            // instance is left null so the configure() call that follows is allowed to build a new
            // one.
            instance.getLifecycleService().shutdown();
            instance = null;
        }
        
        private void resumeAfterReload() {
            
            synchronized (reloadLock) {
                for (HazelcastWrappedObject<?> hwo : wrappedObjectsMap.values()) {
                    hwo.resumeAfterReload(instance);
                }
            }
        }
        
        
        /**
         * ConfigReloadManager monitor-thread main loop. Runs until keepMonitoring is
         * set to false, thru a call to shutdown().
         */
        public void run() {
            while (keepMonitoring) {
                
                // sleep for a LONGER time in the main (idle) loop
                try { Thread.sleep(MONITOR_THREAD_SLEEP_MILLIS); } catch (Exception e) {}
                
                if (reloadConfig) {
                    
                    // Cleared before the reload starts, so a request that arrives during the
                    // reload sets it again and causes another pass on a later loop.
                    reloadConfig = false;

                    logger.log(Level.WARNING, 
                               "ConfigReloadManager: pausing queues and topics, for reload...");
                    
                    // reloadLock is held until the queues and topics are resumed, so getQueue()
                    // and getTopic() wait out the reload rather than meet the null instance.
                    synchronized (reloadLock) {
                        // pauseForReload() shuts the instance down and sets it to null.
                        // configure() below throws IllegalStateException unless instance is null,
                        // so this call has to come first.
                        pauseForReload();

                        logger.log(Level.WARNING, 
                                   "ConfigReloadManager: re-loading configuration...");

                        if (configType == ConfigType.FILE) {
                            configure(configFile, configNodeName, configLogsys);
                        }
                        else if (configType == ConfigType.URL) {
                            configure(configURL, configNodeName, configLogsys);
                        }
                        else { // ( configType == ConfigType.CNAME )
                            configure(configClusterName, configClusterPass, 
                                      configNodeName, configLogsys);
                        }
                        logger.log(Level.WARNING, 
                                   "ConfigReloadManager: Hazelcast restarted. queues and topics resumed. " +
                                   "Sending response (SUCCESS)");

                        // This must follow configure(), since it hands each wrapped object the newly
                        // created instance.
                        resumeAfterReload();
                    }
                    
                    // A null reloadResponse means the request came from selfReload(), which reset
                    // it to null and is polling selfReloadComplete.
                    if (reloadResponse == null) { // reload self
                        selfReloadComplete = true;
                    }
                    else {  // reload by request from another node
                        selfReloadComplete = true;
                        
                        // The same event object is sent back with ack set. It still carries the
                        // request id and return queue set by the sender's sendToQueueAndWait(),
                        // which is how the waiting peer matches it to its request.
                        reloadResponse.ack();
                        
                        try {
                            final String returnQueueName = reloadResponse.getReturnQueue();
                            final CQueue<ReloadEvent> returnQueue = getQueue(returnQueueName, instance);
                            logger.log(Level.WARNING, 
                                       "ConfigReloadManager: sending response (SUCCESS) to " + returnQueueName);
                            returnQueue.add(reloadResponse);
                        }
                        catch (Exception e) {
                           logger.log(Level.SEVERE, 
                                   "ConfigReloadManager: caught while responding: " + e);
                        }
                    }
                }
            }
            logger.log(Level.WARNING, "ConfigReloadManager: exiting");
        }
       
        private void setupReloadRequestListener() {
            
            // Needs the outer instance to exist already. Every configure() path creates the
            // instance before constructing the manager.
            reloadQueue = getQueue(getMyConfigReloadQueueName(), instance);
            reloadListener = new ItemListener<ReloadEvent>() {
    
                public void itemAdded(ItemEvent<ReloadEvent> item) {
                    ReloadEvent event = null;
                    // Polls until the queue is empty rather than taking one item per event.
                    while ((event = reloadQueue.poll()) != null) {
                        logger.log(Level.WARNING, "ReloadEvent: received");
                        // If several events are drained in one call, only the last one is kept as
                        // reloadResponse and answered. The reload itself runs once.
                        reloadResponse = event;
                        reloadConfig = true;
                    }
                }
                
                public void itemRemoved(ItemEvent<ReloadEvent> item) {
                }
            };
            reloadQueue.addItemListener(reloadListener, false);
        }
        
        private String getMyConfigReloadQueueName() {
            final Cluster cl = instance.getCluster();
            final Member me = cl.getLocalMember();
            return getMemberConfigReloadQueueName(me);
        }
        
        private String getMemberConfigReloadQueueName(Member m) {
            // Built from the member's socket address, so the requester (from the remote Member)
            // and the receiver (from its local Member) arrive at the same name.
            return "ConfigReload." + m.getInetSocketAddress().toString();
        }
    }
    
    /**
     * Broadcast a CQueue/CTopic reload request to all cluster members. This operation
     * is synchronous; i.e. won't return until the reload is complete.
     * Member reloads are performed serially; i.e. not attempting to reload a given
     * 'peer' (or 'self') until the previous one has responded or timed out.
     */
    public void requestConfigReloads() {
        if (instance != null) {
            
            int timeOutCount = 0;
            int failureCount = 0;
            final Cluster cl = instance.getCluster();
            final Set<Member> memberSet = cl.getMembers();
            
            int memberCount = memberSet.size();
            // memberCount includes this node. nodeNum counts only peers, so the last peer request
            // is logged as memberCount-1 of memberCount.
            logger.log(Level.WARNING, ">>> config reload request: " + memberCount + 
                       " cluster members.");
            
            int nodeNum = 0;
            Iterator<Member> it = memberSet.iterator();
            while (it.hasNext()) {
                Member member = it.next();
                String memberReloadQueueName =
                    reloadManager.getMemberConfigReloadQueueName(member);
                
                // skip "me", since I'm doing self-reload last
                if (! member.localMember()) {
                    
                    nodeNum++;
                    logger.log(Level.WARNING, ">>> config reload request " + 
                               nodeNum + " of " + memberCount + " to " + 
                               memberReloadQueueName + "...");
                    
                    // Peers are asked one at a time, each waited on for up to 60 seconds. N
                    // unresponsive peers therefore delay the self reload by about N minutes.
                    final ReloadEvent resp = sendToQueueAndWait(memberReloadQueueName,
                                                                new ReloadEvent(),
                                                                CONFIG_RELOAD_TIMEOUT_MILLIS);
                    if (resp == null) {
                        logger.log(Level.SEVERE, 
                                   ">>> " + memberReloadQueueName + " config reload response: " +
                                   "TIMED-OUT <<<<<<<");
                        ++timeOutCount;
                    } else if (resp.isAck()) {
                        logger.log(Level.WARNING, 
                                   ">>> " + memberReloadQueueName + " config reload response: " +
                                   "SUCCESS <<<<<<<");
                    } else {
                        logger.log(Level.SEVERE, 
                                   ">>> " + memberReloadQueueName + " config reload response: " +
                                   "FAILURE <<<<<<<");
                        ++failureCount;
                    }
                }
            }
            
            // do local/self reload last - but await completion before
            // returning to the caller...
            if (reloadManager.selfReload()) {
                logger.log(Level.WARNING, ">>> SELF config reload response: SUCCESS <<<<<<<");
            }
            else {
                logger.log(Level.SEVERE, ">>> SELF config reload response: FAILURE <<<<<<<");
                ++failureCount;
            }
            
            // Example: 4 members with 1 timeout and 0 failures report 3 succeeded, a count that
            // includes this node.
            logger.log(Level.WARNING, 
                       ">>> Config reload results: of " + memberCount + " members, " +
                       timeOutCount + " requests timed-out, " +
                       failureCount + " returned FAIL, so " +
                       (memberCount-timeOutCount-failureCount) + " SUCCEEDED <<<<<<<");
        }
    }
    

    /**
     * Request a local restart.
     * 
     * NOTE: the caller must be aware that spontaneous restarts may result
     * in lost or duplicate messages.
     */
    public boolean requestLocalRestart() {
        final boolean ret;
        if (ret = reloadManager.selfReload()) {
            logger.log(Level.WARNING, ">>> SELF config reload response: SUCCESS <<<<<<<");
        }
        else {
            logger.log(Level.SEVERE, ">>> SELF config reload response: FAILURE <<<<<<<");
        }
        return ret;
    }
    
    /**
     * Returns a list of member addresses, like 203.0.113.11:5701; the local
     * member is marked "(self)".
     */
                   
    public String [] requestMembers() {
        final List<String> members = new ArrayList<String>();
        // Returns an empty array when not configured.
        if (instance != null) {
            
            final Cluster cl = instance.getCluster();
            if (cl == null) {
                return new String[0];
            }
            final Set<Member> memberSet = cl.getMembers();
            Iterator<Member> it = memberSet.iterator();
            while (it.hasNext()) {
                Member member = it.next();
                if (! member.localMember()) {
                    members.add(member.getInetSocketAddress().toString());
                } else {
                    members.add(member.getInetSocketAddress().toString() + "  (self)");
                }
            }
        }
        return members.toArray(new String[0]);
    }
    
	/**
	 * Must run before newHazelcastInstance so the system property is in place when the instance is
	 * built. A null logsys throws NullPointerException from the switch. GEMINI sets a logger
	 * factory class rather than a logging type.
	 */
	private void configLogsys(LogSystem logsys) {
		switch (logsys) {
		case NONE:
			System.setProperty("hazelcast.logging.type", "none");
			break;
		case JDK:
			System.setProperty("hazelcast.logging.type", "jdk");
			break;
		case LOG4J:
			System.setProperty("hazelcast.logging.type", "log4j");
			break;
		case GEMINI:
			System.setProperty("hazelcast.logging.class",
					"com.dormelio.cluster.GeminiLoggerFactory");
			break;
		}
	}

	/**
	 * Returns true iff this class has been configured to join a cluster
	 */
	public boolean isConfigured() {
		return instance != null;
	}

	/**
	 * Detach from the clustering architecture.
	 */
	public void detach() {
		// The reload manager is stopped first so its thread cannot rebuild the instance after the
		// instance is shut down below.
		if (reloadManager != null) {
            reloadManager.shutdown();
            reloadManager = null;
		}
		if (instance != null) {
			instance.getLifecycleService().shutdown();
			instance = null;
		}
	}

	/**
	 * Returns our cluster node name
	 */
	public String getMyNodeName() {
		return myNode;
	}

	public <T extends ClusterMsg> CQueue<T> getQueue(String name) {
        synchronized (reloadManager.reloadLock) {
            return reloadManager.getQueue(name, instance);
        }
	}

    public <T extends ClusterMsg> CTopic<T> getTopic(String name) {
        synchronized (reloadManager.reloadLock) {
            return reloadManager.getTopic(name, instance);
        }
    }

    /**
     * Send a message to a named queue, with an optional response queue.
     */
	public <T extends ClusterMsg> boolean sendToQueue(String name, T msg,
			String replyQueue) {
		if (instance != null) {
			final CQueue<T> queue = getQueue(name);
			return sendToQueue(queue, msg, replyQueue);
		}
		return false;
	}

    /**
     * Send a message to a queue, with an optional response queue.
     */
    public <T extends ClusterMsg> boolean sendToQueue(CQueue<T> queue, T msg,
            String replyQueue) {
        if (instance != null) {
            // When replyQueue is null, the message's existing return queue is left unchanged.
            if (replyQueue != null)
                msg.setReturnQueue(replyQueue);
            queue.add(msg);
            return true;
        }
        return false;
    }

    /**
     * Send a synchronous message to a queue. This method waits for a response
     * message with matching request id to be returned from the cluster before
     * returning it to the calling thread. If no reply is received within the allowed
     * timeout period, null is returned
     */
    public <T extends ClusterMsg> T sendToQueueAndWait(String name, T msg, long timeoutMillis) {
        if (instance == null)
            return null;

        final CQueue<T> queue = getQueue(name);
        return sendToQueueAndWait(queue, msg, timeoutMillis);
    }

    /**
     * Send a synchronous message to a queue. This method waits for a response
     * message with matching request id to be returned from the cluster before
     * returning it to the calling thread. If no reply is received within the allowed
     * timeout period, null is returned
     */
    public <T extends ClusterMsg> T sendToQueueAndWait(CQueue<T> queue, T msg, long timeoutMillis) {
        if (instance == null)
            return null;

        SyncWait<T> sync = null;
        synchronized (waitLock) {
            // The wait queue and its listener are created once, on the first synchronous send, and
            // are shared by all later calls.
            if (waitQ == null) {
                waitQ = getQueue(waitQName);
                respListener = new ItemListener<ClusterMsg>() {
                    public void itemAdded(ItemEvent<ClusterMsg> item) {
                        ClusterMsg resp = null;
                        while ((resp = waitQ.poll()) != null) {
                            long id = resp.getRequestID();
                            SyncWait<?> sync;
                            synchronized (waitLock) {
                                sync = pending.get(id);
                            }
                            if (sync != null)
                                sync.setResponse(resp);
                            else
                                logger.log(Level.FINE,
                                        "Dropped stale response message "
                                        + resp);
                        }
                    }

                    public void itemRemoved(ItemEvent<ClusterMsg> item) {
                    }
                };

                waitQ.addItemListener(respListener, false);
            }

            // The id, return queue and pending entry are all set under waitLock before the message
            // is sent. A reply that arrives right away therefore finds its SyncWait.
            long id = requestid++;
            msg.setRequestID(id);
            msg.setReturnQueue(waitQName);
            sync = new SyncWait<T>(id, timeoutMillis);
            pending.put(id, sync);
        }

        queue.add(msg);
        T response = sync.waitFor();

        // The entry is removed only after the wait, so a reply arriving later finds no entry and
        // is logged as stale.
        synchronized (waitLock) {
            pending.remove(sync.getRequestID());
        }

        return response;
    }

	public HazelcastWrappedObject<ClusterMsg> getNodeQueue() {
		return getQueue("Node." + myNode);
	}

	public boolean sendToNode(String name, ClusterMsg msg, boolean reply) {

		if (instance != null) {
			final CQueue<ClusterMsg> queue = getQueue("Node." + name);
			// Replies go to this node's own "Node." queue, the one getNodeQueue() returns.
			if (reply)
				msg.setReturnQueue("Node." + myNode);
			queue.add(msg);
			return true;
		}

		return false;
	}

	public <T extends GeminiEvent> boolean sendGeminiEvent(String name, T event) {
		if (instance != null) {

			CTopic<T> topic = getGeminiEventTopic(name);
			topic.publish(event);
			return true;
		}

		return false;
	}

	public <T extends GeminiEvent> boolean addGeminiEventListener(String name,
			MessageListener<T> lst) {
		if (instance != null) {

			CTopic<T> topic = getGeminiEventTopic(name);
			topic.addMessageListener(lst);
			return true;
		}

		return false;
	}

	public <T extends GeminiEvent> boolean removeGeminiEventListener(
			String name, MessageListener<T> lst) {
		if (instance != null) {

			CTopic<T> topic = getGeminiEventTopic(name);
			topic.removeMessageListener(lst);
			return true;
		}

		return false;
	}

	public <T extends GeminiEvent> CTopic<T> getGeminiEventTopic(String name) {
		logger.log(Level.INFO, "Getting topic Gemini." + name);
		return getTopic("Gemini." + name);
	}

	/**
	 * Dumps node and cluster status to a String
	 */
	public String toString() {
		if (instance == null)
			return "Clustering is not configured.";

		StringBuffer buf = new StringBuffer();

		buf.append("Cluster ");
		buf.append(instance.getName());
		buf.append("\n\n");
		buf.append(instance.getCluster().toString());
		buf.append("\n  ");
		synchronized (waitLock) {
			buf.append(pending.size());
		}
		buf.append(" synchronous requests pending.");

		return buf.toString();
	}
}
