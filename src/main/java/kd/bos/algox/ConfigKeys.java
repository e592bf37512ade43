/*
 * Collects the string keys, all under the "algox." prefix, that name configuration entries for the
 * client, master and worker cluster, HA, Akka, network memory and timeouts, regions, input
 * concurrency and KRPC thread pools. The nested Local class repeats several of the same constant
 * names with "algox.local." strings. So ConfigKeys.MASTERPORT and ConfigKeys.Local.MASTERPORT are
 * different keys, and code inside Local that uses an unqualified name gets Local's version. Apart
 * from one boolean default value and one region value, every member is a key name rather than a
 * setting.
 */
package kd.bos.algox;

/**
 * All members are static; the class keeps no instance state.
 */
public class ConfigKeys {

    public static final String CLIENT_INVOKEMODE = "algox.client.invokemode";

    public static final String CLIENT_JOB_PARALLELISM = "algox.client.job.parallelism";

    //"算法输出结果" 接口超时时间
    public static final String CLIENT_JOB_DETAIL_TIMEOUT = "algox.client.job.getDetailTimeout";

    public static final String MASTER_ENABLE="algox.master.enable";
    public static final String WORKER_ENABLE="algox.worker.enable";

    /**
     * The constant name and the key text differ, as CLUSTERID maps to "algox.cluster.name", so
     * searching configuration files needs the string, not the name.
     */
    public static final String CLUSTERID = "algox.cluster.name";
    public static final String ZOOKEEPER="algox.cluster.zookeeper";
    public static final String ZKROOTPATH="algox.cluster.zkRootPath";
    public static final String STORAGEDIR="algox.cluster.storageDir";
    public static final String ALGOX_HA_TYPE="algox.ha.type";

    //redis地址,用于存储master地址
    public static final String REDIS = "algox.cluster.redis.url";

    // 忽略job leader丢失时间,超过该时间后job会被kill
    public static final String IGNORELOSTJOBLEADER="algox.cluster.ignoreLostJobLeader";

    //AKKA配置类型,值:Local/Cluster
    public final static String AKKA_TYPE = "algox.akka.type";
    public final static String AKKA_FRAMESIZE = "algox.akka.framesize";
    public final static String AKKA_BUFFER_POOL_SIZE = "algox.akka.bufferPoolSize";

    /**
     * One declaration defines several keys; WORKERSLOTS maps to "algox.worker.threads", and only
     * the cache-count key here has no counterpart in Local.
     */
    public static final String MASTERPORT="algox.master.port", MASTERWEBPORT="algox.master.webport",
            MASTERMEMORY="algox.master.memory", WORKERMEMORY="algox.worker.memory", WORKERSLOTS= "algox.worker.threads",
            //JobStoreCache参数
            MASTERJOBSTORE_CACHECOUNT="algox.master.jobstore.cacheCount",
            MASTERJOBSTORE_CACHESIZE="algox.master.jobstore.cacheSize",
            MASTERJOBSTORE_EXPIRETIME="algox.master.jobstore.expireTime";

    public static final String IO_TMP_DIRS = "algox.io.tmp.dirs";

    public static final String DISABLESYSTEMEXIT = "algox.disableSystemExit";


    /**
     * Local mirrors only part of the top-level set: it has no MASTERJOBSTORE_CACHECOUNT, and its
     * AKKA_FRAMESIZE sits under "algox.local.akka" rather than "algox.akka".
     */
    public static class Local {
        // AkkaConfigLocal
        public final static String
                MASTERPORT = "algox.local.master.port",
                MASTERWEBPORT = "algox.local.master.webport",
                MASTERMEMORY = "algox.local.master.memory",
                WORKERMEMORY = "algox.local.worker.memory",
                WORKERSLOTS = "algox.local.worker.threads",

                //JobStoreCache参数
                MASTERJOBSTORE_CACHESIZE = "algox.local.master.jobstore.cacheSize",
                MASTERJOBSTORE_EXPIRETIME = "algox.local.master.jobstore.expireTime",

                AKKA_FRAMESIZE = "algox.local.akka.framesize";
    }

    /**
     * These keys share the "algox.worker.network.memory" prefix, and WORKER_NETWORK_MEMORY on the
     * last line of this group is that bare prefix itself.
     */
    public static final String WORKER_NETWORK_MEMORY_FRACTION = "algox.worker.network.memory.fraction";
    public static final String WORKER_NETWORK_MEMORY_MIN = "algox.worker.network.memory.min";
    public static final String WORKER_NETWORK_MEMORY_MAX = "algox.worker.network.memory.max";

    public static final String NETWORK_HEARTBEAT_INTERVAL = "algox.network.heartbeat.interval";
    public static final String NETWORK_HEARTBEAT_TIMEOUT = "algox.network.heartbeat.timeout";
    public static final String NETWORK_REQUEST_TIMEOUT = "algox.network.request.timeout";
    public static final String NETWORK_RPC_READ_TIMEOUT = "algox.network.rpc.read.timeout";
    public static final String NETWORK_RPC_CONNECTION_TIMEOUT = "algox.network.rpc.connection.timeout";

    /**
     * This key lives under "algox.runtime" rather than "algox.network", and its text ends in
     * "requestTimeoutSecond".
     */
    public static final String NETWORK_LOCAL_BUFFER_REQUEST_TIMEOUT = "algox.runtime.network.bufferPool.requestTimeoutSecond";

    /**
     * The string sits under "algox.worker.memory", without the "network" part the constant name
     * carries, so lookups must use this exact text.
     */
    public static final String WORKER_NETWORK_MEMORY_SEGMENT_SIZE = "algox.worker.memory.segment-size";
    public static final String WORKER_NETWORK_MEMORY_OFFHEAP = "algox.worker.network.memory.off-heap";
    public static final String WORKER_NETWORK_MEMORY="algox.worker.network.memory";

    // 算法后台上报开关:true=开启,false=关闭(只有在状态变化时才上报)
    public static final String WEB_REFRESH_INTERVAL = "algox.web.refresh.interval";


    public static final String CONFIG="algox.config";

    // 算法支持多区域，需要配置区域参数，默认值：default
    public static final String CLUSTER_REGION="algox.cluster.region";
    /**
     * A region value rather than a key name, the default the CLUSTER_REGION comment refers to.
     */
    public static final String DEFAULT_REGION="default";
    // 算法和区域的映射，用企业应用Id作为key，算法区域(云Id)作为value
    // key:'企业应用Id 1':value:'云ID' ;key:'企业应用Id 2':value:'云Id'
    public static final String JOB_MAPPING_CLUSTER_REGION="algox.region.jobMappingClusterRegion";

    /** 配置算法存储在本地的参数 */
    public static final String LOCAL_CONFIG = "algox.local.config";

    /** 控制单机DataSet输入源的并发量 */
    public static final String KEY_SEMAPHORE_COUNT = "algox.input.semaphore.count";
    /**
     * Pairs with KEY_SEMAPHORE_COUNT above; both share the "algox.input.semaphore" prefix.
     */
    public static final String KEY_SEMAPHORE_ENABLE = "algox.input.semaphore.enable";

    public static final String DATASETINPUT_CACHE_TIMEOUT = "algox.input.dataSetInputCache.timeout";

    public static final String KEY_ALGORITHM_LARGE_RECORD_HANDLER = "algox.algorithm.largeRecordHandler";
    /**
     * This is a boolean default, not a key, and it is not final, so any code can change it at
     * runtime for every later reader.
     */
    public static boolean ALGORITHM_LARGE_RECORD_HANDLER_DEFAULT_VALUE = true;

    // KRPC使用共享线程池
    public static final String KRPC_DISPATCHER_SHARED_THREAD = "algox.krpc.dispatcher.isSharedThread";
    // KRPC线程池线程个数
    public static final String KRPC_DISPATCHER_THREAD_COUNT = "algox.krpc.dispatcher.threadCount";
    // KRPC使用共享线程池
    public static final String KRPC_TRANSPORT_SHARED_THREAD = "algox.krpc.transport.isSharedThread";
    // KRPC服务端线程池线程个数
    public static final String KRPC_TRANSPORT_THREAD_COUNT = "algox.krpc.transport.threadCount";
    // KRPC客户端线程池线程个数
    public static final String KRPC_TRANSPORT_CLIENT_THREAD_COUNT = "algox.krpc.transport.clientThreadCount";


}
